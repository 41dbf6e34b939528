/*
 * Supplies the access-denied handler and authentication entry point shared by the authorization
 * and resource server setups. It prefers beans the application defines and falls back to the
 * OAuth2 defaults.
 */
package org.obnelor.oauth.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.provider.error.OAuth2AccessDeniedHandler;
import org.springframework.security.oauth2.provider.error.OAuth2AuthenticationEntryPoint;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;

@Configuration
public class ErrorHandlerConfiguration {

	/**
	 * One default instance of each is shared by every caller when no custom bean exists.
	 */
	private final static OAuth2AccessDeniedHandler DEFAULT_ACCESS_DENIED_HANDLER = new OAuth2AccessDeniedHandler();
	private final static OAuth2AuthenticationEntryPoint DEFAULT_AUTHENTICATION_ENTRY_POINT = new OAuth2AuthenticationEntryPoint();

	/**
	 * Optional injection: these stay null when no such bean is present, and the getters then
	 * return the defaults.
	 */
	@Autowired(required = false)
	private AccessDeniedHandler accessDeniedHandler;
	@Autowired(required = false)
	private AuthenticationEntryPoint authenticationEntryPoint;

	public AccessDeniedHandler getAccessDeniedHandler() {
		return accessDeniedHandler == null ? DEFAULT_ACCESS_DENIED_HANDLER : accessDeniedHandler;
	}

	public AuthenticationEntryPoint getAuthenticationEntryPoint() {
		return authenticationEntryPoint == null ? DEFAULT_AUTHENTICATION_ENTRY_POINT : authenticationEntryPoint;
	}

}
