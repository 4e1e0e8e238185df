/*
 * Immutable pair of a profile id and a comma-separated field list, used to build the profile GET
 * URL.
 */
package com.braridex.jmix.poib.userdetails;

public class PoibProfileRequest {

    private final String profileId;

    private final String fields;

    public PoibProfileRequest(String profileId, String fields) {
        this.profileId = profileId;
        this.fields = fields;
    }

    public String getProfileId() {
        return this.profileId;
    }

    public String getFields() {
        return this.fields;
    }
}
