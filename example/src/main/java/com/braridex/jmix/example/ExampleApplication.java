package com.braridex.jmix.example;

import com.braridex.jmix.poib.PoibConfiguration;

import io.jmix.security.model.ResourceRole;
import io.jmix.security.role.ResourceRoleRepository;
import io.jmix.security.role.RowLevelRoleRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A host application: imports the POIB module, declares its Jmix roles, and shows who is signed in.
 */
@SpringBootApplication
@Import(PoibConfiguration.class)
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Resource roles whose codes match POIB role tech names.
     */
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

    /**
     * The signed-in user and its authorities, with the CSRF token that a logout POST carries.
     */
    @GetMapping("/")
    String home(Authentication authentication, CsrfToken csrfToken) {
        if (authentication == null) {
            return "not signed in\n";
        }
        return authentication.getName() + " " + AuthorityUtils.authorityListToSet(authentication.getAuthorities())
                + "\n_csrf=" + csrfToken.getToken() + "\n";
    }
}
