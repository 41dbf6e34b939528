package org.obnelor.core.auth;

import org.obnelor.core.auth.client.OauthClientService;
import org.obnelor.core.auth.user.OauthUserService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

/**
 * The user and client services in use, the paths left out of security, and logout.
 */
public interface OauthService {

	String[] getIgnoring();

	/**
	 * Revokes the access token of the given authentication and its refresh token.
	 */
	void logout(OAuth2Authentication oAuth2Authentication);

	OauthUserService getOauthUserService();

	OauthClientService getOauthClientService();
}
