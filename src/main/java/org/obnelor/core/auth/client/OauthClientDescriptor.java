/*
 * Flattens a client into list fields, both for binding from settings and for replies. build copies
 * each set into a new ArrayList, so the descriptor is detached from the client, and it never
 * returns the value of getClientSecret.
 */
package org.obnelor.core.auth.client;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A client as given in ol.oauth2.in-memory-clients.clients[n], and as answered to a
 * self-registration.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OauthClientDescriptor {

	private String clientId;
	private String clientSecret;
	private String name;
	private List<String> authorizedGrantTypes;
	private List<String> scope;
	private List<String> registeredRedirectUri;
	private Integer accessTokenValiditySeconds;
	private Integer refreshTokenValiditySeconds;

	/**
	 * The secret shown is the plain one of a client just registered, and only that.
	 */
	public static OauthClientDescriptor build(OLOauthClientDetails client) {
		// Only an AbstractOLOauthClientDetails can hold a plain secret. Any other client type, or
		// one whose plain secret is unset, gives null.
		String secret = client instanceof AbstractOLOauthClientDetails
				&& ((AbstractOLOauthClientDetails) client).hasDecodedClientSecret()
						? ((AbstractOLOauthClientDetails) client).getDecodedClientSecret() : null;
		// Each set is copied into a new list. A client returning null for one of the three sets
		// would make this throw; the library's client types avoid that because their setters turn
		// null into an empty set.
		return OauthClientDescriptor.builder().clientId(client.getClientId()).clientSecret(secret).name(client.getName())
				.authorizedGrantTypes(new ArrayList<>(client.getAuthorizedGrantTypes()))
				.scope(new ArrayList<>(client.getScope()))
				.registeredRedirectUri(new ArrayList<>(client.getRegisteredRedirectUri()))
				.accessTokenValiditySeconds(client.getAccessTokenValiditySeconds())
				.refreshTokenValiditySeconds(client.getRefreshTokenValiditySeconds()).build();
	}
}
