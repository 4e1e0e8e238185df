/*
 * Wraps a profile attribute map as a Jmix user. It serves both the profile getters and Spring
 * Security's user-details contract. The constructor takes a defensive, read-only copy of the
 * attributes. The username comes from the "id" attribute. Authorities start out null and are
 * attached afterwards through setAuthorities. All four account-status flags report true, so this
 * object never marks an account as expired, locked or disabled.
 */
package com.braridex.jmix.poib.user;

import io.jmix.security.authentication.JmixUserDetails;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.Assert;

public class JmixPoibProfile implements PoibProfile, JmixUserDetails {

    /**
     * The user attributes
     */
    private final Map<String, Object> attributes;

    /**
     * Stays null until setAuthorities is called, so getAuthorities returns null for a freshly
     * built profile.
     */
    private Collection<? extends GrantedAuthority> authorities;

    /**
     * The constructor requires this key, and getUsername reads it.
     */
    private static final String nameAttributeKey = "id";
    private static final String departmentNameAttributeKey = "departmentName";
    private static final String emailAttributeKey = "email";
    private static final String userAttributeKey = "user";
    private static final String userLastNameAttributeKey = "lastName";
    private static final String userFirstNameAttributeKey = "firstName";

    /**
     * Assert.notEmpty throws IllegalArgumentException for a null or empty map. A map without an
     * "id" key is rejected the same way. A key mapped to a null value still passes here.
     */
    public JmixPoibProfile(Map<String, Object> attributes) {
        Assert.notEmpty(attributes, "attributes cannot be empty");
        Assert.hasText(nameAttributeKey, "nameAttributeKey cannot be empty");
        if (!attributes.containsKey(nameAttributeKey)) {
            throw new IllegalArgumentException("Missing attribute '" + nameAttributeKey + "' in attributes");
        }
        // The LinkedHashMap copy keeps the caller's key order and cuts the link to the caller's
        // map. The unmodifiable wrapper makes getAttributes read-only.
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public void setAuthorities(Collection<? extends GrantedAuthority> authorities) {
        this.authorities = authorities;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return this.attributes;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return this.authorities;
    }

    @Override
    public String getPassword() {
        return "";
    }

    @Override
    public String getUsername() {
        // Uses toString, so a numeric id such as 42 becomes "42". An "id" key present with a null
        // value fails here with NullPointerException.
        return Objects.requireNonNull(getAttribute(nameAttributeKey)).toString();
    }

    @Override
    public boolean isAccountNonExpired() {
        // This flag and the three below are constant.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getDepartmentName() {
        return getAttribute(departmentNameAttributeKey);
    }

    @Override
    public String getEmail() {
        return getAttribute(emailAttributeKey);
    }

    @Override
    public String getFirstName() {
        // Expects "user" to hold a nested map, e.g. {firstName=Ann, lastName=Lee}. If it is
        // absent, the result is null. A non-String name value fails the cast.
        final Map<String, Object> userMap = getAttribute(userAttributeKey);
        return userMap != null ? (String) userMap.get(userFirstNameAttributeKey) : null;
    }

    @Override
    public String getLastName() {
        final Map<String, Object> userMap = getAttribute(userAttributeKey);
        return userMap != null ? (String) userMap.get(userLastNameAttributeKey) : null;
    }
}
