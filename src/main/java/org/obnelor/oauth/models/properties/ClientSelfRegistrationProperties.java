/*
 * Mutable holder for default grant types, token validities and scope, with plain getters and
 * setters and no validation of the values set.
 */
package org.obnelor.oauth.models.properties;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ClientSelfRegistrationProperties {
	/**
	 * Arrays.asList gives a fixed-size list, so adding or removing a grant type throws; replace
	 * the whole list through the setter instead.
	 */
	private List<String> authorizedGrantTypes =
			Arrays.asList("client_credentials", "refresh_token");

	/**
	 * 60 * 1000 evaluates to 60000; the refresh validity below has the same default.
	 */
	private int accessTokenValidity = 60 * 1000;
	private int refreshTokenValidity = 60 * 1000;

	/**
	 * singletonList is immutable, so adding a scope throws UnsupportedOperationException; assign a
	 * new list through setScope.
	 */
	private List<String> scope = Collections.singletonList("developer");

	public List<String> getAuthorizedGrantTypes() {
		return authorizedGrantTypes;
	}

	public int getAccessTokenValidity() {
		return accessTokenValidity;
	}

	public int getRefreshTokenValidity() {
		return refreshTokenValidity;
	}

	public List<String> getScope() {
		return scope;
	}

	public void setAuthorizedGrantTypes(List<String> authorizedGrantTypes) {
		this.authorizedGrantTypes = authorizedGrantTypes;
	}

	public void setAccessTokenValidity(int accessTokenValidity) {
		this.accessTokenValidity = accessTokenValidity;
	}

	public void setRefreshTokenValidity(int refreshTokenValidity) {
		this.refreshTokenValidity = refreshTokenValidity;
	}

	public void setScope(List<String> scope) {
		this.scope = scope;
	}
}
