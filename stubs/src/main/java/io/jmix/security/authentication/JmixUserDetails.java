// Stand-in for Jmix: the user details type of a Jmix application.
package io.jmix.security.authentication;

import org.springframework.security.core.userdetails.UserDetails;

public interface JmixUserDetails extends UserDetails {
}
