/*
 * Runs the add-on inside TestHost against the PoibServer that TestHost starts, and checks each job
 * through the real beans: header sign-in and logout through MockMvc, profile loading, role
 * assignments, access checks, profile and email searches, request signing, and timestamps. The
 * expected ids, names, roles and emails come from the data file that server reads. The dynamic
 * properties point the add-on at that server with the secret "poib-secret" and switch security on;
 * every test shares that one context.
 */
package com.braridex.jmix.poib;

import com.braridex.jmix.host.TestHost;
import com.braridex.jmix.poib.client.PoibClient;
import com.braridex.jmix.poib.security.PoibAccessManager;
import com.braridex.jmix.poib.user.JmixPoibProfile;
import com.braridex.jmix.poib.userdetails.PoibProfileRepository;
import com.braridex.jmix.poib.userdetails.PoibRoleRepository;
import com.braridex.jmix.poib.userdetails.PoibSearchProfileRepository;

import io.jmix.security.role.assignment.RoleAssignment;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.HttpClientErrorException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.security.core.authority.AuthorityUtils.authorityListToSet;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/**
 * Each job of the add-on, in a host application against the POIB stand-in and its data file.
 */
@SpringBootTest(classes = TestHost.class)
@AutoConfigureMockMvc
class PoibJobsTest {

    /**
     * Profile ids as the data file holds them. Each name tells which case that profile covers, and
     * PoibRulesTest reuses ANNA.
     */
    static final String BORIS_BLOCKED = "10000000-0000-0000-0000-000000000001";
    static final String ANNA = "10000000-0000-0000-0000-000000000002";
    static final String VERA_WITHOUT_EMAIL = "10000000-0000-0000-0000-000000000003";
    static final String GLEB_WITH_UNMAPPED_ROLE = "10000000-0000-0000-0000-000000000004";

    @Autowired
    MockMvc mockMvc;

    @Autowired
    PoibProfileRepository profileRepository;

    @Autowired
    PoibRoleRepository roleRepository;

    @Autowired
    PoibAccessManager accessManager;

    @Autowired
    PoibSearchProfileRepository searchRepository;

    /**
     * Reading TestHost.settings and POIB_URL first initialises TestHost, whose static block starts
     * the server. So the URL is known before these properties are resolved and the context starts.
     */
    @DynamicPropertySource
    static void poib(DynamicPropertyRegistry registry) {
        for (String setting : TestHost.settings(TestHost.POIB_URL, "poib-secret")) {
            // The limit of 2 keeps any '=' inside a value. For example
            // "jmix.poib.client-auth-secret=a=b" gives the key and "a=b".
            String[] keyValue = setting.split("=", 2);
            registry.add(keyValue[0], () -> keyValue[1]);
        }
    }

    @Test
    void signsInFromTheHeaderAnewOnAnotherNameAndLogsOut() throws Exception {
        // The first request carries no session, so the header alone must sign Anna in. Its session
        // is kept so the next request continues it.
        MockHttpSession session = (MockHttpSession) mockMvc.perform(get("/").header("POIB-Remote-User", ANNA))
                .andExpect(authenticated().withAuthentication(authentication -> {
                    assertThat(authentication.getPrincipal()).isInstanceOf(JmixPoibProfile.class);
                    // The authorities are codes of host resource roles, so only "admin", "manager"
                    // and "viewer" can appear here.
                    assertThat(authorityListToSet(authentication.getAuthorities())).containsOnly("admin", "manager");
                }))
                .andReturn().getRequest().getSession();
        // The session already holds Anna, yet a different header name must replace her with Vera
        // rather than keep the stored sign-in.
        session = (MockHttpSession) mockMvc.perform(get("/").session(session).header("POIB-Remote-User", VERA_WITHOUT_EMAIL))
                .andExpect(authenticated().withUsername(VERA_WITHOUT_EMAIL))
                .andReturn().getRequest().getSession();
        // Logout is a POST, so it needs csrf(). Afterwards the redirect goes to "/" and nothing
        // stays signed in.
        mockMvc.perform(post("/logout").session(session).with(csrf()))
                .andExpect(redirectedUrl("/"))
                .andExpect(unauthenticated());
        // An id the server does not know gets a 404 there, and the request must stay
        // unauthenticated rather than fail.
        mockMvc.perform(get("/").header("POIB-Remote-User", "no-such-profile"))
                .andExpect(unauthenticated());
    }

    @Test
    void loadsTheProfileWithTheRolesTheHostKnows() {
        JmixPoibProfile gleb = (JmixPoibProfile) profileRepository.loadUserByUsername(GLEB_WITH_UNMAPPED_ROLE);

        assertThat(gleb.getUsername()).isEqualTo(GLEB_WITH_UNMAPPED_ROLE);
        assertThat(gleb.getEmail()).isEqualTo("gleb@example.com");
        assertThat(gleb.getDepartmentName()).isEqualTo("Audit");
        assertThat(gleb.getFirstName() + " " + gleb.getLastName()).isEqualTo("Gleb Orlov");
        // Gleb also holds "auditor" (see readsRoleAssignments), but TestHost's repository knows no
        // role of that code, so only "admin" becomes an authority.
        assertThat(authorityListToSet(gleb.getAuthorities())).containsOnly("admin");
    }

    @Test
    void readsRoleAssignments() {
        // Unlike the authorities, the assignments keep "auditor": they are not filtered by the
        // host's roles, and they come back in the server's order, each typed "resource".
        assertThat(roleRepository.getRolesByUsername(GLEB_WITH_UNMAPPED_ROLE))
                .extracting(RoleAssignment::getRoleCode, RoleAssignment::getRoleType)
                .containsExactly(tuple("admin", "resource"), tuple("auditor", "resource"));
    }

    @Test
    void checksAccess() {
        // Enabled because the settings set jmix.poib.security-enabled=true.
        assertThat(accessManager.isEnabled()).isTrue();
        assertThat(accessManager.isPermitted(ANNA, "orders", "write")).isTrue();
        assertThat(accessManager.isPermitted(VERA_WITHOUT_EMAIL, "orders", "write")).isFalse();
    }

    @Test
    void searchesTheFirstActiveProfile() {
        // Profiles are searched in id order. Boris (…001) holds "manager" but is blocked, so the
        // first active match is Anna (…002).
        assertThat(searchRepository.searchProfile("manager").getUsername()).isEqualTo(ANNA);
        // A role nobody holds gives null, not an exception.
        assertThat(searchRepository.searchProfile("no-such-role")).isNull();
    }

    @Test
    void searchesAllActiveProfilesPageByPage() {
        // 23 results exceed the 20 that PoibRulesTest treats as a full page. So the repository has
        // to ask again after the last uuid it received, and both ends of the …001 to …022 run must
        // arrive.
        assertThat(searchRepository.searchProfiles("viewer"))
                .extracting(UserDetails::getUsername)
                .hasSize(23)
                .contains(VERA_WITHOUT_EMAIL, "20000000-0000-0000-0000-000000000001", "20000000-0000-0000-0000-000000000022");
    }

    @Test
    void searchesEmailsOfActiveProfiles() {
        // Boris is blocked, Dmitry's "blocked" is missing and Vera has no email.
        assertThat(searchRepository.searchEmails("manager")).containsOnly("anna@example.com");
        // Several roles ask for profiles holding all of them.
        assertThat(searchRepository.searchEmails("admin", "manager")).containsOnly("anna@example.com");
        // One role matches any holder, so Gleb joins Anna here.
        assertThat(searchRepository.searchEmails("admin")).containsOnly("anna@example.com", "gleb@example.com");
        // No role at all is refused before any request is made.
        assertThatThrownBy(() -> searchRepository.searchEmails()).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void aWrongSecretIsRefused() {
        // The arguments follow the order of TestHost.settings: security flag, auth id, secret,
        // system id, then both URLs. Only the secret differs from the context's client.
        PoibClient client = new PoibClient(true, "PUCHC", "wrong", "PUCHC", TestHost.POIB_URL, TestHost.POIB_URL);

        // The server recomputes the signature with its own secret for "PUCHC", finds no match and
        // answers 401, which surfaces as Unauthorized.
        assertThatThrownBy(() -> new PoibRoleRepository(client).getRolesByUsername(ANNA))
                .isInstanceOf(HttpClientErrorException.Unauthorized.class);
    }

    @Test
    void stampsRequestsInUtcInAnyTimeZone() {
        PoibClient client = new PoibClient(true, "PUCHC", "poib-secret", "PUCHC", TestHost.POIB_URL, TestHost.POIB_URL);
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is nine hours ahead of UTC. A stamp written in local time as if it were UTC would
        // miss the one-minute bound by hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            String timestamp = client.generateRequestHeaders(URI.create(TestHost.POIB_URL), null)
                    .getFirst("poib-request-timestamp");
            assertThat(Duration.between(Instant.parse(timestamp), Instant.now()).abs()).isLessThan(Duration.ofMinutes(1));
        } finally {
            // Restores the JVM-wide default so later tests in the same run keep their zone.
            TimeZone.setDefault(zone);
        }
    }
}
