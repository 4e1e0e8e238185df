package com.braridex.jmix.poib.user;

import java.util.Map;

/**
 * A POIB profile: the attributes the profile service returns, and the ones read by name.
 */
public interface PoibProfile {

    Map<String, Object> getAttributes();

    /**
     * Returns the attribute of that name, or null when the profile has none.
     */
    @SuppressWarnings("unchecked")
    default <A> A getAttribute(String name) {
        return (A) getAttributes().get(name);
    }

    String getDepartmentName();

    String getEmail();

    String getFirstName();

    String getLastName();
}
