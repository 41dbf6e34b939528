/*
 * Concrete in-memory user service. OLDefaultAuthenticationProvider authenticates users with this
 * service and the shared password encoder, and users are built as InMemoryOauthUserDetails, which
 * is also the type getUserInstanceClass resolves from the generic argument.
 */
package org.obnelor.oauth.services.user;

import org.obnelor.core.auth.user.InMemoryOauthUserDetails;
import org.obnelor.core.auth.user.OLOauthUserDetails;
import org.obnelor.oauth.providers.OLDefaultAuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;

public class InMemoryOauthUserService extends AbstractInMemoryOauthUserService<InMemoryOauthUserDetails> {

	private static final Logger log = LoggerFactory.getLogger(InMemoryOauthUserService.class);

	@Override
	public AuthenticationProvider initAuthenticationProvider() {
		return new OLDefaultAuthenticationProvider(this, passwordEncoder);
	}

	@Override
	protected InMemoryOauthUserDetails instantiate(OLOauthUserDetails user) {
		return new InMemoryOauthUserDetails(user);
	}

}
