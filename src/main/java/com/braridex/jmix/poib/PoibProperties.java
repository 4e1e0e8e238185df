/*
 * Holds settings bound once at startup from properties under the jmix.poib prefix, passed in
 * through the constructor and exposed only through getters. PoibConfiguration reads the
 * credentials and URLs from it to build the PoibClient. PoibSecurityConfiguration reads the
 * principal header from it.
 */
package com.braridex.jmix.poib;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;
import org.springframework.boot.context.properties.bind.DefaultValue;

@ConfigurationProperties(prefix = "jmix.poib")
@ConstructorBinding
public class PoibProperties {

    private final Boolean securityEnabled;

    private final String clientAuthId;

    /**
     * Name of the request header whose value the header filter takes as the authenticated
     * principal name.
     */
    private final String principalHeader;

    private final String clientAuthSecret;

    private final String clientSystemId;

    private final String providerIdUrl;

    private final String providerAuthzUrl;

    private final Boolean synchronizeRoleAssignments;

    private final Boolean synchronizeUserOnLogin;

    public PoibProperties(@DefaultValue("false") Boolean securityEnabled,
                          @DefaultValue("POIB-Remote-User") String principalHeader,
                          String clientAuthId,
                          String clientAuthSecret,
                          String clientSystemId,
                          String providerIdUrl,
                          String providerAuthzUrl,
                          @DefaultValue("true") Boolean synchronizeRoleAssignments,
                          @DefaultValue("true") Boolean synchronizeUserOnLogin) {
        this.securityEnabled = securityEnabled;
        this.principalHeader = principalHeader;
        this.clientAuthId = clientAuthId;
        this.clientAuthSecret = clientAuthSecret;
        this.clientSystemId = clientSystemId;
        this.providerIdUrl = providerIdUrl;
        this.providerAuthzUrl = providerAuthzUrl;
        this.synchronizeRoleAssignments = synchronizeRoleAssignments;
        this.synchronizeUserOnLogin = synchronizeUserOnLogin;
    }

    public Boolean getSecurityEnabled() {
        return securityEnabled;
    }

    public String getPrincipalHeader() {
        return principalHeader;
    }

    public String getClientAuthId() {
        return clientAuthId;
    }

    public String getClientAuthSecret() {
        return clientAuthSecret;
    }

    public String getClientSystemId() {
        return clientSystemId;
    }

    public String getProviderIdUrl() {
        return providerIdUrl;
    }

    public String getProviderAuthzUrl() {
        return providerAuthzUrl;
    }

    public Boolean getSynchronizeRoleAssignments() {
        return synchronizeRoleAssignments;
    }

    public Boolean getSynchronizeUserOnLogin() {
        return synchronizeUserOnLogin;
    }

}
