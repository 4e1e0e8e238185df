/*
 * Covers start-up, property binding and user synchronization. Each test starts its own context
 * from TestHost through a context runner, with only the properties that case needs. It also covers
 * service answers that the data file cannot produce: a small HttpServer inside the test returns
 * fixed, malformed or endless answers, and the add-on's repositories must cope with them.
 */
package com.braridex.jmix.poib;

import com.braridex.jmix.host.TestHost;
import com.braridex.jmix.poib.client.PoibClient;
import com.braridex.jmix.poib.userdetails.PoibProfileRepository;
import com.braridex.jmix.poib.userdetails.PoibRoleRepository;
import com.braridex.jmix.poib.userdetails.PoibSearchProfileRepository;
import com.braridex.jmix.poib.userdetails.PoibUserDetailsSynchronizationStrategy;

import com.sun.net.httpserver.HttpServer;
import io.jmix.security.role.assignment.RoleAssignment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * Start-up, synchronization, and answers that the stand-in's data cannot give, from a small service
 * inside the test.
 */
class PoibRulesTest {

    /**
     * Each with… call returns a new runner, so what one test adds does not carry into another.
     */
    final WebApplicationContextRunner host = new WebApplicationContextRunner().withUserConfiguration(TestHost.class);

    @Test
    void bindsDefaultsAndLoadsTheModule() {
        host.run(context -> {
            PoibProperties properties = context.getBean(PoibProperties.class);
            // With no properties given, these are the bound defaults. Security stays off, so no
            // client settings are needed.
            assertThat(properties.getSecurityEnabled()).isFalse();
            assertThat(properties.getPrincipalHeader()).isEqualTo("POIB-Remote-User");
            assertThat(properties.getSynchronizeRoleAssignments()).isTrue();
            assertThat(properties.getSynchronizeUserOnLogin()).isTrue();
            // The module must contribute a property source under its package name.
            assertThat(context.getBean(ConfigurableEnvironment.class).getPropertySources().contains("com.braridex.jmix.poib")).isTrue();
            assertThat(context.getBean(PoibClient.class).isSecurityEnabled()).isFalse();
        });
    }

    @Test
    void aMissingClientSettingFailsStartUp() {
        // Switching security on without any client settings must stop the context, naming
        // clientAuthId first.
        host.withPropertyValues("jmix.poib.security-enabled=true").run(context ->
                assertThat(context).getFailure().hasRootCauseMessage("POIB clientAuthId must be supplied."));
    }

    @Test
    void synchronizesTheUserOnlyWhenAskedTo() {
        List<String> synchronizedNames = new ArrayList<>();
        // Records each name it is asked to synchronize and returns the details unchanged.
        PoibUserDetailsSynchronizationStrategy strategy = (userDetails, name) -> {
            synchronizedNames.add(name);
            return userDetails;
        };
        WebApplicationContextRunner poibHost = host.withPropertyValues(TestHost.settings(TestHost.POIB_URL, "poib-secret"))
                .withBean(PoibUserDetailsSynchronizationStrategy.class, () -> strategy);

        poibHost.withPropertyValues("jmix.poib.synchronize-user-on-login=false").run(context ->
                context.getBean(PoibProfileRepository.class).loadUserByUsername(PoibJobsTest.ANNA));
        // Checked between the two runs, because the list is shared and the second run adds to it.
        assertThat(synchronizedNames).isEmpty();
        // With no override the default applies, so loading Anna calls the strategy exactly once.
        poibHost.run(context -> context.getBean(PoibProfileRepository.class).loadUserByUsername(PoibJobsTest.ANNA));
        assertThat(synchronizedNames).containsExactly(PoibJobsTest.ANNA);
    }

    @Test
    void oddAnswersOfTheService() throws IOException {
        HttpServer service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A profile without an id cannot be loaded as a user, even though the service answered
        // 200.
        answer(service, "/v3/profiles/", "{\"email\": \"no-id@example.com\"}");
        // A blank techName and an absent one are both dropped, so "admin" is the only role left.
        answer(service, "/v2/roles", "[{\"techName\": \" \"}, {}, {\"techName\": \"admin\"}]");
        // The same full page whatever the cursor.
        answer(service, "/v2/profiles/search", IntStream.range(0, 20)
                .mapToObj(i -> "{\"profileUuid\": \"u" + i + "\", \"email\": \"u" + i + "@example.com\", \"blocked\": false}")
                .collect(Collectors.joining(",", "[", "]")));
        service.start();
        try {
            // The handlers never check the signature, so the secret "any" works here.
            host.withPropertyValues(TestHost.settings("http://localhost:" + service.getAddress().getPort(), "any")).run(context -> {
                assertThatThrownBy(() -> context.getBean(PoibProfileRepository.class).loadUserByUsername("u1"))
                        .isInstanceOf(UsernameNotFoundException.class);
                assertThat(context.getBean(PoibRoleRepository.class).getRolesByUsername("u1"))
                        .extracting(RoleAssignment::getRoleCode).containsExactly("admin");
                // The repeated page would let paging run forever. The 20-second limit fails the
                // test if it does, and a size of 20 shows the repeated pages add no emails.
                assertThat(assertTimeoutPreemptively(Duration.ofSeconds(20),
                        () -> context.getBean(PoibSearchProfileRepository.class).searchEmails("viewer"))).hasSize(20);
            });
        } finally {
            // Runs even when an assertion fails, so the port is released.
            service.stop(0);
        }
    }

    private static void answer(HttpServer service, String path, String json) {
        // HttpServer matches contexts by path prefix, so "/v3/profiles/" answers for any profile
        // id. Every method and query gets the same body.
        service.createContext(path, exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The body's length is given up front, and close() ends the exchange so the client
            // stops waiting.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
