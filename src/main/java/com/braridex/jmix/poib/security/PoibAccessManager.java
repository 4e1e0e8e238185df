/*
 * Asks the POIB authorization service whether a profile may perform one action on one resource.
 * isPermitted builds the resource/action pair. getRequest wraps that pair with the profile id in a
 * POST to the single-resource endpoint, with signed headers from PoibClient. getResponse sends the
 * request and reads the reply body as a map.
 */
package com.braridex.jmix.poib.security;

import com.braridex.jmix.poib.client.PoibClient;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class PoibAccessManager {

    private static final ParameterizedTypeReference<Map<String, Object>> PARAMETERIZED_RESPONSE_TYPE =
            new ParameterizedTypeReference<>() {};

    private final PoibClient poibClient;

    private static final String QUALIFIED_RESOURCE_NAME_PREFIX = "PUCHC/TEST";

    public PoibAccessManager(PoibClient poibClient) {
        this.poibClient = poibClient;
    }

    private RequestEntity<?> getRequest(String profileId, Map<String, Object> resourceActionPair) {
        String url = poibClient.getProviderAuthzUrl() + "/v2/singleResource";

        Map<String, Object> request = new HashMap<>();
        request.put("profileId", profileId);
        request.put("resourceActionPair", resourceActionPair);

        URI uri = UriComponentsBuilder.fromHttpUrl(url)
                .build()
                .toUri();

        // No variables are passed, so the signature covers only the endpoint path, timestamp, auth
        // id and secret, and not the request body.
        HttpHeaders headers = poibClient.generateRequestHeaders(uri, null);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        return RequestEntity
                .post(url)
                .headers(headers)
                .body(request);
    }

    private ResponseEntity<Map<String, Object>> getResponse(RequestEntity<?> request) {
        return poibClient.exchange(request, PARAMETERIZED_RESPONSE_TYPE);
    }

    public boolean isPermitted(String profileId, String qualifiedResourceName, String actionName) {

        Map<String, Object> qualifiedResource = new HashMap<>();
        // A name such as "orders" is sent as the fixed prefix followed by "/orders".
        qualifiedResource.put("qualifiedResourceName", QUALIFIED_RESOURCE_NAME_PREFIX + "/" + qualifiedResourceName);
        qualifiedResource.put("actionName", actionName);

        RequestEntity<?> request = getRequest(profileId, qualifiedResource);
        // A failed call propagates as a RestClientException instead of yielding false.
        ResponseEntity<Map<String, Object>> response = getResponse(request);

        Map<String, Object> resourceActionPair = response.getBody();

        // Access is granted only when accessAllowed is Boolean true. A missing body, a missing key
        // or a string such as "true" all give false.
        if (resourceActionPair != null) {
            return Boolean.TRUE.equals(resourceActionPair.get("accessAllowed"));
        } else {
            return false;
        }

    }

    /**
     * isPermitted does not consult this flag itself.
     */
    public boolean isEnabled() {
        return poibClient.isSecurityEnabled();
    }

}
