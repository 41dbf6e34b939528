/*
 * Removes a user's OAuth2 access and refresh tokens from the TokenStore when the user is deleted,
 * or changed in a way that should end existing sessions. Both update and delete gather the tokens
 * through getTokens and discard each one in parallel through removeToken. An update that keeps the
 * username and password, and leaves the account enabled with an unexpired account and credentials,
 * removes nothing.
 */
package org.obnelor.oauth.listener;

import java.util.ArrayList;
import java.util.List;

import org.obnelor.core.auth.client.OLOauthClientDetails;
import org.obnelor.core.auth.client.OauthClientService;
import org.obnelor.core.auth.user.OLOauthUserDetails;
import org.obnelor.core.auth.user.UserServiceListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JdbcTokenStore;
import org.springframework.stereotype.Component;

@Component
public class UserServiceTokenValidatorListener implements UserServiceListener {

	@Lazy
	@Autowired
	private TokenStore tokenStore;

	private OauthClientService clientService;

	/**
	 * Injected lazily by the bean name oauthClientService; it is needed only when the store is not
	 * a JdbcTokenStore.
	 */
	@Lazy
	@Qualifier("oauthClientService")
	@Autowired
	public void setClientService(OauthClientService clientService) {
		this.clientService = clientService;
	}

	@Override
	public void update(final OLOauthUserDetails oldUserDetails, final OLOauthUserDetails newUserDetails) {

		// tokens become invalid when username or password changed, or the account is disabled or expired
		boolean invalidateToken = !oldUserDetails.getUsername().equals(newUserDetails.getUsername())
				|| !oldUserDetails.getPassword().equals(newUserDetails.getPassword()) || !newUserDetails.isEnabled()
				|| !newUserDetails.isAccountNonExpired() || !newUserDetails.isCredentialsNonExpired();

		if (!invalidateToken) {
			return;
		}

		// Tokens are looked up under the old username, which is the name they carry before a
		// rename.
		getTokens(oldUserDetails.getUsername()).parallelStream().forEach(token -> {
			removeToken(token);
		});
	}

	@Override
	public void delete(final OLOauthUserDetails userDetails) {

		getTokens(userDetails.getUsername()).parallelStream().forEach(token -> {
			removeToken(token);
		});
	}

	/**
	 * The refresh token is read off the access token before removal, and is removed only when one
	 * is present.
	 */
	private void removeToken(final OAuth2AccessToken token) {
		OAuth2RefreshToken refreshToken = token.getRefreshToken();
		tokenStore.removeAccessToken(token);
		if (refreshToken != null) {
			tokenStore.removeRefreshToken(refreshToken);
		}
	}

	private List<OAuth2AccessToken> getTokens(final String userName) {
		// A JdbcTokenStore can find a user's tokens across all clients in one query.
		if (tokenStore instanceof JdbcTokenStore) {
			return new ArrayList<>(((JdbcTokenStore) tokenStore).findTokensByUserName(userName));
		} else {
			List<OAuth2AccessToken> result = new ArrayList<>();
			// Other stores are queried once per client returned by clientService, and the
			// per-client results are merged; each element is cast to OLOauthClientDetails.
			clientService.getAll().forEach(
					c -> result.addAll(tokenStore.findTokensByClientIdAndUserName(
							((OLOauthClientDetails) c).getClientId(), userName)));
			return result;
		}
	}
}
