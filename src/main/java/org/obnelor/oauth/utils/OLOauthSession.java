/*
 * Looks up the session of the user behind the current OAuth2 request, taking the authentication
 * from SecurityContextHolder and the user details from the OauthService's user service. The result
 * is null unless both arguments are non-null, the provider is OPENLEGACY_SESSION and a user is
 * authenticated.
 */
package org.obnelor.oauth.utils;

import org.obnelor.core.Session;
import org.obnelor.core.auth.OauthService;
import org.obnelor.core.auth.user.OLSessionOauthUserDetails;
import org.obnelor.oauth.models.enums.OauthUsersProviders;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

/**
 * Return OpenLegacy {@link Session} (if {@link OauthUsersProviders#OPENLEGACY_SESSION} is configured) associated with the
 * authenticated user
 */
public class OLOauthSession {

	public static Session getSession(OLOauthProperties olOauthProperties, OauthService oauthService) {
		Session session = null;
		if (olOauthProperties != null && oauthService != null) {
			if (olOauthProperties.getUsersProvider().equals(OauthUsersProviders.OPENLEGACY_SESSION)) {
				// Expects the context to hold an OAuth2Authentication; any other Authentication
				// type makes this cast throw ClassCastException.
				OAuth2Authentication oAuth2Authentication = (OAuth2Authentication)SecurityContextHolder.getContext()
						.getAuthentication();
				// A token granted to a client alone has no user authentication, so the result
				// stays null.
				if (oAuth2Authentication.getUserAuthentication() != null) {
					String username = oAuth2Authentication.getUserAuthentication().getName();
					// Assumes that under this provider the user service returns
					// OLSessionOauthUserDetails for the username.
					OLSessionOauthUserDetails userDetails = (OLSessionOauthUserDetails)oauthService.getOauthUserService()
							.getByUsername(username);
					session = userDetails.getSession();
				}

			}
		}
		return session;
	}
}
