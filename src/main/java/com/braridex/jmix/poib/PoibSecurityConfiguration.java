/*
 * Adds a Spring Security chain that exists only when jmix.poib.security-enabled is true and
 * authenticates requests by a principal name carried in an HTTP header. The header filter reads
 * that name and passes a pre-authenticated token to the authentication manager. The provider then
 * loads the user through PoibProfileRepository, which acts as the UserDetailsService. The chain
 * also enables anonymous access, permits the Jmix UI URLs and sends logout to the root URL.
 */
package com.braridex.jmix.poib;

import com.braridex.jmix.poib.userdetails.PoibProfileRepository;

import io.jmix.security.SecurityConfigurers;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.security.web.authentication.preauth.RequestHeaderAuthenticationFilter;

/**
 * The adapter's order value must differ from every other WebSecurityConfigurerAdapter, or Spring
 * Security refuses to start.
 */
@EnableWebSecurity
@ConditionalOnProperty(prefix = "jmix.poib", name = "security-enabled",
        havingValue = "true")
@Order(210)
public class PoibSecurityConfiguration extends WebSecurityConfigurerAdapter {

    @Autowired
    private PoibProperties poibProperties;

    @Autowired
    private PoibProfileRepository poibProfileRepository;

    @Override
    protected void configure(AuthenticationManagerBuilder auth) {
        auth.authenticationProvider(preAuthenticatedAuthenticationProvider());
    }

    /**
     * The wrapper adapts a name-based UserDetailsService to the token-based interface the provider
     * expects, looking the user up by the token's name.
     */
    private PreAuthenticatedAuthenticationProvider preAuthenticatedAuthenticationProvider() {
        PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        UserDetailsByNameServiceWrapper<PreAuthenticatedAuthenticationToken> wrapper = new UserDetailsByNameServiceWrapper<>();
        wrapper.setUserDetailsService(poibProfileRepository);
        provider.setPreAuthenticatedUserDetailsService(wrapper);
        return provider;
    }

    public RequestHeaderAuthenticationFilter requestHeaderAuthenticationFilter() throws Exception {
        RequestHeaderAuthenticationFilter filter = new RequestHeaderAuthenticationFilter();
        filter.setPrincipalRequestHeader(poibProperties.getPrincipalHeader());
        filter.setAuthenticationManager(authenticationManagerBean());
        // When the header names a different principal from the one already authenticated, the
        // request is authenticated again rather than keeping the earlier user.
        filter.setCheckForPrincipalChanges(true);
        return filter;
    }

    /**
     * After logout clears the context, the next request that still carries the header
     * authenticates again through the filter.
     */
    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.apply(SecurityConfigurers.empty())
                    .anonymous()
                    .sessionManagement()
                    .allowUiUrls()
                .and()
                    .logout()
                    .logoutUrl("/logout")
                    .logoutSuccessUrl("/")
                .and()
                    .addFilter(requestHeaderAuthenticationFilter());
    }

}
