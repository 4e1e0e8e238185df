// Stand-in for Jmix: a security configurer that adds nothing of its own to the chain; the host's
// defaults for anonymous access, sessions and UI URLs stay as Spring Security sets them.
package io.jmix.security;

import org.springframework.security.config.annotation.SecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.DefaultSecurityFilterChain;

public class SecurityConfigurers {

    public static EmptyConfigurer empty() {
        return new EmptyConfigurer();
    }

    public static class EmptyConfigurer extends SecurityConfigurerAdapter<DefaultSecurityFilterChain, HttpSecurity> {

        public EmptyConfigurer anonymous() {
            return this;
        }

        public EmptyConfigurer sessionManagement() {
            return this;
        }

        public EmptyConfigurer allowUiUrls() {
            return this;
        }
    }
}
