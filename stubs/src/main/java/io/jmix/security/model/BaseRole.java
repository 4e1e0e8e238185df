// Stand-in for Jmix: what every role has, its code.
package io.jmix.security.model;

public class BaseRole {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
