package org.obnelor.core.auth.utils;

import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

/**
 * Reads the OAuth2 details of the current request.
 */
public interface Oauth2ContextUtility {

	Set<String> getScope();

	/**
	 * The current authentication when it is an OAuth2 one, else null.
	 */
	default OAuth2Authentication getOauth2Authentication() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return authentication instanceof OAuth2Authentication ? (OAuth2Authentication) authentication : null;
	}
}
