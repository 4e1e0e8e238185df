package com.braridex.jmix.poib.userdetails;

import com.braridex.jmix.poib.user.JmixPoibProfile;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Interface to update/synchronize user details when user is loaded in {@link PoibProfileRepository}.
 */
public interface PoibUserDetailsSynchronizationStrategy {

    /**
     * The place to update/synchronize user details when user is loaded in {@link PoibProfileRepository}.
     */
    UserDetails synchronizeUserDetails(JmixPoibProfile userDetails, String name);
}
