/*
 * Wraps a RestTemplate for calls to the POIB services and computes the signed headers those calls
 * carry. A caller builds a URI and calls generateRequestHeaders for a UTC timestamp and a SHA-256
 * signature, then sends the request through exchange. Credentials and URLs are fixed at
 * construction and are checked only when security is enabled. The secret has no getter and enters
 * requests only inside the hashed signature.
 */
package com.braridex.jmix.poib.client;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

public class PoibClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(PoibClient.class.getName());

    /**
     * The Z is a literal, not an offset, so this output is correct only because the timestamp is
     * taken in UTC.
     */
    private static final DateTimeFormatter FORMATTER_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private final boolean securityEnabled;
    private final String clientAuthId;
    private final String clientAuthSecret;
    private final String clientSystemId;
    private final String providerIdUrl;
    private final String providerAuthzUrl;

    private final RestOperations restOperations;

    public PoibClient(Boolean securityEnabled,
                      String clientAuthId,
                      String clientAuthSecret,
                      String clientSystemId,
                      String providerIdUrl,
                      String providerAuthzUrl) {

        // Null and false both disable security, so an unset flag skips the assertions below.
        this.securityEnabled = Boolean.TRUE.equals(securityEnabled);

        // Each assert throws IllegalArgumentException on a null or empty value, which fails bean
        // creation at startup instead of at the first request.
        if (this.securityEnabled) {
            Assert.hasLength(clientAuthId, "POIB clientAuthId must be supplied.");
            Assert.hasLength(clientAuthSecret, "POIB clientAuthSecret must be supplied.");
            Assert.hasLength(clientSystemId, "POIB SystemId must be supplied.");
            Assert.hasLength(providerIdUrl, "POIB providerIdUrl connection must be supplied.");
            Assert.hasLength(providerAuthzUrl, "POIB providerAuthzUrl connection must be supplied.");
        }

        this.clientAuthId = clientAuthId;
        this.clientAuthSecret = clientAuthSecret;
        this.clientSystemId = clientSystemId;
        this.providerIdUrl = providerIdUrl;
        this.providerAuthzUrl = providerAuthzUrl;

        this.restOperations = new RestTemplate();
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public String getClientAuthId() {
        return clientAuthId;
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

    /**
     * Delegates straight to the RestTemplate, whose default error handling throws
     * RestClientException subclasses for non-2xx responses and I/O failures.
     */
    public <T> ResponseEntity<T> exchange(RequestEntity<?> requestEntity,
                                          ParameterizedTypeReference<T> responseType)
            throws RestClientException {

        return restOperations.exchange(requestEntity, responseType);
    }

    public HttpHeaders generateRequestHeaders(URI uri, TreeMap<String, String> uriVariables) {
        HttpHeaders headers = new HttpHeaders();
        // The timestamp is computed once and used both in its header and in the signature, so the
        // server can rebuild the same digest.
        String requestTimestamp = LocalDateTime.now(ZoneOffset.UTC).format(FORMATTER_DATETIME);
        headers.add("poib-request-auth-id", clientAuthId);
        headers.add("poib-request-timestamp", requestTimestamp);
        headers.add("poib-request-signature-method", "SHA256");
        headers.add("poib-request-signature-version", "2.0");
        headers.add("poib-request-signature", this.generateSignature(uri, requestTimestamp, uriVariables));
        return headers;
    }

    // SHA-256 over path, sorted variable values, timestamp, auth id and secret
    private String generateSignature(URI uri, String requestTimestamp, TreeMap<String, String> uriVariables) {
        StringBuilder data = new StringBuilder();

        data.append(uri.getPath());
        if (uriVariables != null) {
            // TreeMap iterates in ascending key order and only the values are appended, so {b=2,
            // a=1} contributes "12". The keys themselves are not signed.
            uriVariables.forEach((key, value) -> data.append(value));
        }
        data.append(requestTimestamp);
        data.append(clientAuthId);
        data.append(clientAuthSecret);
        return DigestUtils.sha256Hex(data.toString());
    }

}
