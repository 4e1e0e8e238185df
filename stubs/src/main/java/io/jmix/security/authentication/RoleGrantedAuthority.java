// Stand-in for Jmix: an authority granted by a role, named by the role's code.
package io.jmix.security.authentication;

import io.jmix.security.model.ResourceRole;
import io.jmix.security.model.RowLevelRole;

import org.springframework.security.core.GrantedAuthority;

public class RoleGrantedAuthority implements GrantedAuthority {

    private final String code;

    private RoleGrantedAuthority(String code) {
        this.code = code;
    }

    public static RoleGrantedAuthority ofResourceRole(ResourceRole role) {
        return new RoleGrantedAuthority(role.getCode());
    }

    public static RoleGrantedAuthority ofRowLevelRole(RowLevelRole role) {
        return new RoleGrantedAuthority(role.getCode());
    }

    @Override
    public String getAuthority() {
        return code;
    }
}
