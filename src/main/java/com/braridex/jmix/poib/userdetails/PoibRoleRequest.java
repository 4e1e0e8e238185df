/*
 * Immutable pair of a profile id and a system id, passed into PoibRoleRepository's role loading.
 */
package com.braridex.jmix.poib.userdetails;

public class PoibRoleRequest {

    private final String profileId;

    private final String systemId;

    public PoibRoleRequest(String profileId, String systemId) {
        this.profileId = profileId;
        this.systemId = systemId;
    }

    public String getProfileId() {
        return this.profileId;
    }

    public String getSystemId() {
        return this.systemId;
    }
}
