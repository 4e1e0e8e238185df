// Stand-in for Jmix: a role, by code and type, assigned to a user.
package io.jmix.security.role.assignment;

public class RoleAssignment {

    private final String username;

    private final String roleCode;

    private final String roleType;

    public RoleAssignment(String username, String roleCode, String roleType) {
        this.username = username;
        this.roleCode = roleCode;
        this.roleType = roleType;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public String getRoleType() {
        return roleType;
    }
}
