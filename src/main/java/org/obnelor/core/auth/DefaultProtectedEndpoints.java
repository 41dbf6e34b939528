package org.obnelor.core.auth;

/**
 * The management endpoints served by this library, guarded by the configured access expression.
 */
public class DefaultProtectedEndpoints {

	private static final String[] ENDPOINTS = { "/oauth/user/**", "/oauth/client/**" };

	public static String[] getEndpointArray() {
		return ENDPOINTS.clone();
	}
}
