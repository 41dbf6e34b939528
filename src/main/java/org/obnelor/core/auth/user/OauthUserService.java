package org.obnelor.core.auth.user;

import java.util.List;

import org.obnelor.core.auth.dto.ProviderDetailsDto;
import org.obnelor.core.auth.dto.UserSearchRequest;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * A store of users, and the authentication provider that checks them.
 */
public interface OauthUserService<R extends OLOauthUserDetails> extends UserDetailsService {

	R create(OLOauthUserDetails oauthUser);

	R getByUsername(String username);

	R update(String userName, OLOauthUserDetails oauthUser);

	void delete(OLOauthUserDetails oauthUser);

	List<R> getAll();

	List<R> find(UserSearchRequest request);

	ProviderDetailsDto getProvider();

	AuthenticationProvider initAuthenticationProvider() throws Exception;

	/**
	 * Runs on logout, before the user's tokens are removed.
	 */
	default void preRevokeActions(String username) {
	}
}
