package com.braridex.jmix.host;

import com.braridex.jmix.poib.PoibConfiguration;

import com.sun.net.httpserver.HttpServer;
import io.jmix.security.model.ResourceRole;
import io.jmix.security.role.ResourceRoleRepository;
import io.jmix.security.role.RowLevelRoleRepository;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import poib.stub.PoibServer;

/**
 * A host application as the example app is, with the POIB stand-in started on a free port. It
 * lives outside the add-on's package, so the module's component scan does not pick it up.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import(PoibConfiguration.class)
public class TestHost {

    public static final String POIB_URL;

    static {
        try {
            HttpServer server = PoibServer.start(0, new File("stubs/poib-data.json"));
            POIB_URL = "http://localhost:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The add-on's settings for a service at that URL, signed with that secret.
     */
    public static String[] settings(String url, String secret) {
        return new String[]{"jmix.poib.security-enabled=true", "jmix.poib.client-auth-id=PUCHC",
                "jmix.poib.client-auth-secret=" + secret, "jmix.poib.client-system-id=PUCHC",
                "jmix.poib.provider-id-url=" + url, "jmix.poib.provider-authz-url=" + url};
    }

    @Bean
    ResourceRoleRepository resourceRoleRepository() {
        Map<String, ResourceRole> roles = new HashMap<>();
        for (String code : List.of("admin", "manager", "viewer")) {
            ResourceRole role = new ResourceRole();
            role.setCode(code);
            roles.put(code, role);
        }
        return roles::get;
    }

    @Bean
    RowLevelRoleRepository rowLevelRoleRepository() {
        return code -> null;
    }
}
