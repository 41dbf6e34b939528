/*
 * Keeps session-backed OAuth users in memory through the in-memory base class. It supplies an
 * authentication provider built from this service, the OAuth properties and the application
 * context. Deleting a user first disconnects that user's session. Revoking looks the user up by
 * name and then goes through the same delete path.
 */
package org.obnelor.oauth.services.user;

import org.obnelor.core.auth.user.OLOauthUserDetails;
import org.obnelor.core.auth.user.OLSessionOauthUserDetails;
import org.obnelor.oauth.providers.OLSessionAuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AuthenticationProvider;

/**
 * In memory implementation of the internal oauth user authentication / provider. In memory means the list of users isn't stored in
 * any database but only in the service instance.
 *
 */
public class OLSessionOauthUserService extends AbstractInMemoryOauthUserService<OLSessionOauthUserDetails> {

	private static final Logger log = LoggerFactory.getLogger(OLSessionOauthUserService.class);

	@Autowired
	private ApplicationContext applicationContext;

	@Override
	public AuthenticationProvider initAuthenticationProvider() {
		return new OLSessionAuthenticationProvider(this, getOlOauthProperties() , applicationContext);
	}

	@Override
    public void preRevokeActions(String username) {
        // The user is looked up, null-checked and type-checked before delete, so revoking also
        // disconnects the session.
        delete(requireCorrectInstance(requireNotNull(getByUsername(username))));
    }

    @Override
    public void delete(OLOauthUserDetails oauthUser) {
        // The session is disconnected before the base class removes the user.
        super.delete(disconnectSession(requireCorrectInstance(oauthUser)));
    }

    private OLSessionOauthUserDetails disconnectSession(OLSessionOauthUserDetails user) {
        var session = user.getSession();
        // Users with no session, or with one already disconnected, pass through unchanged, so
        // repeated deletes do not disconnect twice.
        if(session != null && session.isConnected()) session.disconnect();
        return user;
    }

	@Override
	protected OLSessionOauthUserDetails instantiate(OLOauthUserDetails user) {
		return new OLSessionOauthUserDetails(user);
	}

}
