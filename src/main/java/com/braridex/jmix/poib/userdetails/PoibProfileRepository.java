/*
 * Loads a single profile from the remote profile service and turns it into a Spring Security user.
 * loadUserByUsername treats the username as a profile id. It builds a signed GET for selected
 * fields and wraps the JSON body in a JmixPoibProfile. It then attaches Jmix authorities resolved
 * from PoibRoleRepository assignments. When the property allows it and a strategy bean exists, it
 * finally hands the profile to the synchronization strategy. Every failure in this chain surfaces
 * as UsernameNotFoundException.
 */
package com.braridex.jmix.poib.userdetails;

import com.braridex.jmix.poib.PoibProperties;
import com.braridex.jmix.poib.client.PoibClient;
import com.braridex.jmix.poib.user.JmixPoibProfile;

import io.jmix.security.authentication.RoleGrantedAuthority;
import io.jmix.security.model.ResourceRole;
import io.jmix.security.model.RowLevelRole;
import io.jmix.security.role.ResourceRoleRepository;
import io.jmix.security.role.RowLevelRoleRepository;
import io.jmix.security.role.assignment.RoleAssignment;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class PoibProfileRepository implements UserDetailsService {

    /**
     * Log entries go to the PoibClient logger category, not this class's.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PoibClient.class.getName());

    /**
     * Type token that lets exchange deserialize the JSON object body into a Map.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> PARAMETERIZED_RESPONSE_TYPE = new ParameterizedTypeReference<Map<String, Object>>() {
    };

    private final PoibClient poibClient;

    private final PoibProperties poibProperties;

    /**
     * Null when no strategy bean is present; in that case synchronization is skipped.
     */
    protected PoibUserDetailsSynchronizationStrategy synchronizationStrategy;

    @Autowired
    private PoibRoleRepository poibRoleRepository;

    @Autowired
    private ResourceRoleRepository resourceRoleRepository;

    @Autowired
    private RowLevelRoleRepository rowLevelRoleRepository;

    /**
     * required=false lets the component start without any strategy bean.
     */
    @Autowired(required = false)
    public void setSynchronizationStrategy(PoibUserDetailsSynchronizationStrategy synchronizationStrategy) {
        this.synchronizationStrategy = synchronizationStrategy;
    }

    public PoibProfileRepository(PoibClient poibClient, PoibProperties poibProperties) {
        this.poibClient = poibClient;
        this.poibProperties = poibProperties;
    }

    /**
     * A null response body reaches the JmixPoibProfile constructor and fails there. The same
     * happens for a body lacking "id".
     */
    private JmixPoibProfile loadUser(PoibProfileRequest profileRequest) {
        Assert.notNull(profileRequest, "profileRequest cannot be null");

        RequestEntity<?> request = getRequest(profileRequest);
        ResponseEntity<Map<String, Object>> response = getResponse(request);
        Map<String, Object> attributes = response.getBody();

        return new JmixPoibProfile(attributes);
    }

    private RequestEntity<?> getRequest(PoibProfileRequest profileRequest) {
        HttpMethod httpMethod = HttpMethod.GET;

        // For example, profile "p1" with select "id,departmentName,email,user" expands to
        // {providerIdUrl}/v3/profiles/p1?select=id,departmentName,email,user.
        String url = poibClient.getProviderIdUrl() + "/v3/profiles/{profileId}?select={select}";

        TreeMap<String, String> uriVariables = new TreeMap<>();
        uriVariables.put("profileId", profileRequest.getProfileId());

        TreeMap<String, String> requestVariables = new TreeMap<>();
        requestVariables.put("select", profileRequest.getFields());
        // Both variables go into uriVariables so the template expands fully. Only the query
        // variable is passed to generateRequestHeaders.
        uriVariables.putAll(requestVariables);

        URI uri = UriComponentsBuilder.fromHttpUrl(url).build(uriVariables);

        HttpHeaders headers = poibClient.generateRequestHeaders(uri, requestVariables);
        // Runs after the client builds the headers, so the Accept value set here is the one sent.
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        return new RequestEntity<>(headers, httpMethod, uri);
    }

    private ResponseEntity<Map<String, Object>> getResponse(RequestEntity<?> request) {

        return poibClient.exchange(request, PARAMETERIZED_RESPONSE_TYPE);
    }

    /**
     * The return value of synchronizeUserDetails is ignored; the loaded profile itself is
     * returned. The catch covers HTTP errors, a missing id and role lookup failures. Each is
     * logged with its stack trace and rethrown as UsernameNotFoundException.
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {

        try {
            JmixPoibProfile userDetails = loadUser(new PoibProfileRequest(username, "id,departmentName,email,user"));
            userDetails.setAuthorities(createAuthorities(username));
            // Synchronization needs both the property enabled and a strategy bean.
            if (poibProperties.getSynchronizeUserOnLogin() && synchronizationStrategy != null) {
                synchronizationStrategy.synchronizeUserDetails(userDetails, username);
            }
            return userDetails;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new UsernameNotFoundException("Profile '" + username + "' not found");
        }
    }

    /**
     * Assignments whose role cannot be resolved map to null and are filtered out. A user may
     * therefore end up with an empty authority list.
     */
    private Collection<? extends GrantedAuthority> createAuthorities(String username) {
        return poibRoleRepository.getRolesByUsername(username).stream()
                .map(this::createAuthority)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Resolves by type. "resource" looks up a resource role and "row_level" a row-level role, each
     * by code. Any other type, or a code unknown to the Jmix repository, yields null.
     */
    private GrantedAuthority createAuthority(RoleAssignment roleAssignment) {
        RoleGrantedAuthority authority = null;
        if ("resource".equals(roleAssignment.getRoleType())) {
            ResourceRole role = resourceRoleRepository.findRoleByCode(roleAssignment.getRoleCode());
            if (role != null) {
                authority = RoleGrantedAuthority.ofResourceRole(role);
            }
        } else if ("row_level".equals(roleAssignment.getRoleType())) {
            RowLevelRole role = rowLevelRoleRepository.findRoleByCode(roleAssignment.getRoleCode());
            if (role != null) {
                authority = RoleGrantedAuthority.ofRowLevelRole(role);
            }
        }
        return authority;
    }
}
