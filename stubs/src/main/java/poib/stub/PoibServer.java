// Stand-in for the POIB identity and authorization service: answers the add-on's calls on localhost
// from a data file, and refuses (401) a request whose signature does not match a known client's.
package poib.stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The data file holds "clients" (auth id to secret) and "profiles": each with "id", its attributes,
 * "blocked", "roles" (system id to role tech names) and "permissions" (qualified resource name to
 * actions). A search names the system by its "infoSystemTechName".
 */
public class PoibServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final TypeReference<Map<String, Object>> JSON_OBJECT = new TypeReference<>() {};

    private final Map<String, String> clients;

    private final List<Map<String, Object>> profiles;

    @SuppressWarnings("unchecked")
    private PoibServer(File dataFile) throws IOException {
        Map<String, Object> data = MAPPER.readValue(dataFile, JSON_OBJECT);
        this.clients = (Map<String, String>) data.get("clients");
        this.profiles = ((List<Map<String, Object>>) data.get("profiles")).stream()
                .sorted(Comparator.comparing(profile -> (String) profile.get("id")))
                .collect(Collectors.toList());
    }

    /**
     * Starts the service on localhost at that port (0 takes a free one).
     */
    public static HttpServer start(int port, File dataFile) throws IOException {
        PoibServer service = new PoibServer(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/poib-data.json");
        start(port, dataFile);
        System.out.println("POIB stand-in on http://localhost:" + port + " from " + dataFile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        TreeMap<String, String> query = new TreeMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
            }
        }
        if (!isSigned(exchange.getRequestHeaders(), path, query)) {
            reply(exchange, 401, Map.of("error", "signature does not match"));
            return;
        }
        Object answer = null;
        if (path.startsWith("/v3/profiles/")) {
            answer = profile(path.substring("/v3/profiles/".length()), query.get("select"));
        } else if (path.equals("/v2/roles")) {
            answer = roles(query.get("profileId"), query.get("systemId"));
        } else if (path.equals("/v2/profiles/search")) {
            answer = search(MAPPER.readValue(exchange.getRequestBody(), JSON_OBJECT));
        } else if (path.equals("/v2/singleResource")) {
            answer = access(MAPPER.readValue(exchange.getRequestBody(), JSON_OBJECT));
        }
        if (answer == null) {
            reply(exchange, 404, Map.of("error", "not found"));
        } else {
            reply(exchange, 200, answer);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * The signature is the SHA-256 hex of the path, the query values in name order, the timestamp,
     * the auth id and the secret known for that auth id.
     */
    private boolean isSigned(Headers headers, String path, TreeMap<String, String> query) {
        String authId = headers.getFirst("poib-request-auth-id");
        String secret = authId != null ? clients.get(authId) : null;
        if (secret == null
                || !"SHA256".equals(headers.getFirst("poib-request-signature-method"))
                || !"2.0".equals(headers.getFirst("poib-request-signature-version"))) {
            return false;
        }
        StringBuilder data = new StringBuilder(path);
        query.values().forEach(data::append);
        data.append(headers.getFirst("poib-request-timestamp")).append(authId).append(secret);
        return DigestUtils.sha256Hex(data.toString()).equals(headers.getFirst("poib-request-signature"));
    }

    private Map<String, Object> findProfile(String id) {
        return profiles.stream().filter(profile -> profile.get("id").equals(id)).findFirst().orElse(null);
    }

    private Map<String, Object> profile(String id, String select) {
        Map<String, Object> profile = findProfile(id);
        if (profile == null || select == null) {
            return null;
        }
        Map<String, Object> selected = new LinkedHashMap<>();
        for (String field : select.split(",")) {
            if (profile.containsKey(field)) {
                selected.put(field, profile.get(field));
            }
        }
        return selected;
    }

    @SuppressWarnings("unchecked")
    private static List<String> rolesOf(Map<String, Object> profile, Object systemId) {
        Map<String, List<String>> roles = (Map<String, List<String>>) profile.getOrDefault("roles", Map.of());
        return roles.getOrDefault(systemId, List.of());
    }

    private List<Map<String, Object>> roles(String profileId, String systemId) {
        Map<String, Object> profile = findProfile(profileId);
        if (profile == null) {
            return null;
        }
        return rolesOf(profile, systemId).stream()
                .map(techName -> Map.<String, Object>of("techName", techName))
                .collect(Collectors.toList());
    }

    /**
     * Profiles in uuid order after "afterProfileUuid", holding any of "roleTechNames" (all of them
     * with "hasAllRoles"), at most "limit".
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> search(Map<String, Object> request) {
        List<String> wanted = (List<String>) request.get("roleTechNames");
        boolean hasAllRoles = Boolean.TRUE.equals(request.get("hasAllRoles"));
        String after = (String) request.get("afterProfileUuid");
        return profiles.stream()
                .filter(profile -> after == null || ((String) profile.get("id")).compareTo(after) > 0)
                .filter(profile -> {
                    List<String> held = rolesOf(profile, request.get("infoSystemTechName"));
                    return hasAllRoles ? held.containsAll(wanted) : wanted.stream().anyMatch(held::contains);
                })
                .limit(((Number) request.get("limit")).longValue())
                .map(profile -> {
                    Map<String, Object> found = new LinkedHashMap<>();
                    found.put("profileUuid", profile.get("id"));
                    for (String field : List.of("email", "blocked")) {
                        if (profile.containsKey(field)) {
                            found.put(field, profile.get(field));
                        }
                    }
                    return found;
                })
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> access(Map<String, Object> request) {
        Map<String, Object> profile = findProfile((String) request.get("profileId"));
        Map<String, Object> pair = (Map<String, Object>) request.get("resourceActionPair");
        Map<String, List<String>> permissions = profile == null ? Map.of()
                : (Map<String, List<String>>) profile.getOrDefault("permissions", Map.of());
        boolean allowed = permissions.getOrDefault(pair.get("qualifiedResourceName"), List.of())
                .contains(pair.get("actionName"));
        return Map.of("accessAllowed", allowed);
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
