package org.obnelor.oauth.providers;

import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Checks a username and password against the user service, with the encoder that hashed the
 * password.
 */
public class OLDefaultAuthenticationProvider extends DaoAuthenticationProvider {

	public OLDefaultAuthenticationProvider(UserDetailsService userDetailsService, PasswordEncoder passwordEncoder) {
		setUserDetailsService(userDetailsService);
		setPasswordEncoder(passwordEncoder);
	}
}
