/*
 * Fetches a profile's role list for the client's system from the remote service. It converts each
 * entry into a Jmix RoleAssignment. getRolesByUsername builds the request and loadRoles sends it
 * through PoibClient and maps the JSON array. Every assignment it produces has role type
 * "resource".
 */
package com.braridex.jmix.poib.userdetails;

import com.braridex.jmix.poib.client.PoibClient;

import io.jmix.security.role.assignment.RoleAssignment;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class PoibRoleRepository {

    /**
     * Type token for a JSON array of objects.
     */
    private static final ParameterizedTypeReference<List<Map<String, Object>>> PARAMETERIZED_RESPONSE_TYPE = new ParameterizedTypeReference<List<Map<String, Object>>>() {
    };

    private final PoibClient poibClient;

    public PoibRoleRepository(PoibClient poibClient) {
        this.poibClient = poibClient;
    }

    /**
     * Each entry's "techName" becomes the role code. Entries with a missing or blank name are
     * skipped. A null body yields an empty list. A non-String techName fails the cast.
     */
    private Collection<RoleAssignment> loadRoles(PoibRoleRequest roleRequest) {
        Assert.notNull(roleRequest, "roleRequest cannot be null");

        RequestEntity<?> request = getRequest(roleRequest);
        ResponseEntity<List<Map<String, Object>>> response = getResponse(request);
        List<Map<String, Object>> roles = response.getBody();
        List<RoleAssignment> roleAssignments = new ArrayList<>();
        if (roles != null) {
            for (Map<String, Object> role : roles) {
                String roleCode = (String) role.get("techName");
                if (StringUtils.hasText(roleCode)) {
                    roleAssignments.add(new RoleAssignment(roleRequest.getProfileId(), roleCode, "resource"));
                }
            }
        }
        return roleAssignments;
    }

    private RequestEntity<?> getRequest(PoibRoleRequest roleRequest) {
        HttpMethod httpMethod = HttpMethod.GET;

        // For profile "p1" and system "s1", this expands to
        // {providerIdUrl}/v2/roles?profileId=p1&systemId=s1.
        String url = poibClient.getProviderIdUrl() + "/v2/roles?profileId={profileId}&systemId={systemId}";

        TreeMap<String, String> requestVariables = new TreeMap<>();
        requestVariables.put("profileId", roleRequest.getProfileId());
        // The system id is read from the client here, not from roleRequest. getRolesByUsername
        // fills roleRequest from the same client call.
        requestVariables.put("systemId", poibClient.getClientSystemId());
        URI uri = UriComponentsBuilder.fromHttpUrl(url).build(requestVariables);

        HttpHeaders headers = poibClient.generateRequestHeaders(uri, requestVariables);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        return new RequestEntity<>(headers, httpMethod, uri);
    }

    private ResponseEntity<List<Map<String, Object>>> getResponse(RequestEntity<?> request) {
        return poibClient.exchange(request, PARAMETERIZED_RESPONSE_TYPE);
    }

    /**
     * The username is used directly as the profile id.
     */
    public Collection<RoleAssignment> getRolesByUsername(String username) throws UsernameNotFoundException {
        return loadRoles(new PoibRoleRequest(username, poibClient.getClientSystemId()));
    }
}
