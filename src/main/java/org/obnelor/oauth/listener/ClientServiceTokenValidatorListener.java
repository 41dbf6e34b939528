/*
 * Keeps a client's OAuth2 tokens in the TokenStore in line with changes to that client. On update,
 * a changed client id or secret removes every access token found under the old id, together with
 * its refresh token. A changed access-token validity with the same id and secret only shortens
 * live tokens. If none of these three values changed, nothing happens. On delete, all of the
 * client's access and refresh tokens are removed.
 */
package org.obnelor.oauth.listener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.obnelor.core.auth.client.ClientServiceListener;
import org.obnelor.core.auth.client.OLOauthClientDetails;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenStore;

public class ClientServiceTokenValidatorListener implements ClientServiceListener {

	@Lazy
	@Autowired
	private TokenStore tokenStore;

	@Override
	public void update(final OLOauthClientDetails oldClientDetails, final OLOauthClientDetails newClientDetails) {
		boolean invalidateToken = !oldClientDetails.getClientId().equals(newClientDetails.getClientId())
				|| !oldClientDetails.getClientSecret().equals(newClientDetails.getClientSecret());
		// Objects.equals is used because either validity may be null; two nulls count as
		// unchanged.
		boolean accessTokenValidityChanged = !Objects.equals(oldClientDetails.getAccessTokenValiditySeconds(),
				newClientDetails.getAccessTokenValiditySeconds());

		if (!invalidateToken && !accessTokenValidityChanged) {
			return;
		}

		// The found tokens are copied into a list of their own before any of them are removed from
		// the store.
		List<OAuth2AccessToken> tokens = new ArrayList<>(tokenStore.findTokensByClientId(oldClientDetails.getClientId()));
		// Tokens are processed in parallel, so the TokenStore calls below run concurrently.
		tokens.parallelStream().forEach(token -> {

			OAuth2RefreshToken refreshToken = token.getRefreshToken();
			if (invalidateToken) {
				tokenStore.removeAccessToken(token);
				if (refreshToken != null) {
					tokenStore.removeRefreshToken(refreshToken);
				}

				// This return only ends the lambda for this token, so the shortening step is
				// skipped for removed tokens.
				return;
			}

			// Only live tokens that outlast the new limit are shortened, and a longer limit never
			// extends them. With 3000 s left and a new limit of 600 s, the token now expires 600 s
			// from now. A limit taken away (the server's default from now on) leaves them as they are.
			if (accessTokenValidityChanged && !token.isExpired() && token instanceof DefaultOAuth2AccessToken
					&& newClientDetails.getAccessTokenValiditySeconds() != null
					&& token.getExpiresIn() > newClientDetails.getAccessTokenValiditySeconds()) {
				((DefaultOAuth2AccessToken) token).setExpiration(new Date(System.currentTimeMillis()
						+ newClientDetails.getAccessTokenValiditySeconds() * 1000L));
				// The authentication is read before the token is removed, so it can be stored
				// again with the token and the new expiry is persisted.
				OAuth2Authentication authentication = tokenStore.readAuthentication(token);
				tokenStore.removeAccessToken(token);
				tokenStore.storeAccessToken(token, authentication);
			}
		});
	}

	@Override
	public void delete(final OLOauthClientDetails clientDetails) {

		// Tokens are copied, then each one is removed in parallel along with its refresh token, if
		// it has one.
		List<OAuth2AccessToken> tokens = new ArrayList<>(tokenStore.findTokensByClientId(clientDetails.getClientId()));
		tokens.parallelStream().forEach(token -> {
			OAuth2RefreshToken refreshToken = token.getRefreshToken();
			tokenStore.removeAccessToken(token);
			if (refreshToken != null) {
				tokenStore.removeRefreshToken(refreshToken);
			}
		});
	}

}
