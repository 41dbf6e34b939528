/*
 * Reads the client, user, scope and authorities from the OAuth2Authentication given by
 * getOauth2Authentication(), checking each step for a missing authentication, request or user
 * part. Client id and username fall back to null, while scope and authorities fall back to empty
 * collections.
 */
package org.obnelor.oauth.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.obnelor.core.auth.utils.Oauth2ContextUtility;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;

public class Oauth2ContextUtilityImpl implements Oauth2ContextUtility{

	public String getClientId() {
		OAuth2Authentication auth = getOauth2Authentication();
		OAuth2Request oAuth2Request = auth!=null ? auth.getOAuth2Request() : null;
		return oAuth2Request!=null ? oAuth2Request.getClientId() : null;
	}

	public String getUsername() {
		OAuth2Authentication auth = getOauth2Authentication();
		// A token granted to a client alone has no user authentication, so the username is null
		// there.
		Authentication userAuthentication = auth!=null ? auth.getUserAuthentication() : null;
		return userAuthentication!=null ? userAuthentication.getName() : null;
	}

	@Override
	public Set<String> getScope() {
		OAuth2Authentication auth = getOauth2Authentication();
		OAuth2Request oAuth2Request = auth!=null ? auth.getOAuth2Request() : null;
		// Without a request, the empty set returned is immutable, so callers must not add to it.
		return oAuth2Request!=null ? oAuth2Request.getScope() : Collections.emptySet();
	}

	public List<GrantedAuthority> getAuthorities() {
		OAuth2Authentication auth = getOauth2Authentication();
		Authentication authentication = auth!=null ? auth.getUserAuthentication() : null;
		// Copies the authorities into a new ArrayList so the Collection from the authentication
		// can be returned as a List.
		return authentication!=null ? new ArrayList<>(authentication.getAuthorities()) : Collections.emptyList();
	}

}
