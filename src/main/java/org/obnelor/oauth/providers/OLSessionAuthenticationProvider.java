/*
 * Authenticates a username and password against a session bean taken from the Spring context. It
 * extends AbstractUserDetailsAuthenticationProvider, which calls retrieveUser and then
 * additionalAuthenticationChecks on the user it returns. A stored user whose session is still
 * connected is returned as it is. Otherwise a login is run on the session bean, and the user is
 * saved with that session through OauthUserService, by update if it was known and by create if
 * not.
 */
package org.obnelor.oauth.providers;

import org.obnelor.core.Session;
import org.obnelor.core.auth.user.OLSessionOauthUserDetails;
import org.obnelor.core.auth.user.OauthUserService;
import org.obnelor.core.modules.login.Login;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.obnelor.utils.ProxyUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.Assert;

public class OLSessionAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {

	private static final Logger log = LoggerFactory.getLogger(OLSessionAuthenticationProvider.class);
	private OauthUserService oauthUserService;
	private OLOauthProperties oauth2Properties;
	private ApplicationContext applicationContext;

	public OLSessionAuthenticationProvider(OauthUserService oauthUserService,
			OLOauthProperties oauth2Properties, ApplicationContext applicationContext) {
		this.oauthUserService = oauthUserService;
		this.oauth2Properties = oauth2Properties;
		this.applicationContext = applicationContext;
	}

	@Override
	protected void additionalAuthenticationChecks(UserDetails userDetails,
			UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
		// A user kept with a connected session skips the host login, so the password is checked
		// against the hash stored at that login.
		Object credentials = authentication.getCredentials();
		// Null credentials are rejected before the encoder is used. The PasswordEncoder bean is
		// fetched from the context on every check rather than held in a field.
		if (credentials == null || !applicationContext.getBean(PasswordEncoder.class).matches(credentials.toString(),
				userDetails.getPassword())) {
			throw new BadCredentialsException("Bad credentials");
		}
	}

	@SuppressWarnings("unchecked")
    @Override
	protected OLSessionOauthUserDetails retrieveUser(String username,
			UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
		OLSessionOauthUserDetails loadedUser;
		try {
			loadedUser = (OLSessionOauthUserDetails) oauthUserService.getByUsername(username);
		} catch (Exception e) {
			// Any lookup failure is wrapped, including a ClassCastException when the service
			// returns a user type other than OLSessionOauthUserDetails.
			throw new InternalAuthenticationServiceException(e.getMessage(), e);
		}
		// A login is needed in three cases: the user is unknown, the user has no session, or the
		// session has disconnected. In every other case the stored user is returned with no login.
		if (loadedUser == null || loadedUser.getSession() == null || !loadedUser.getSession().isConnected()) {
			String sessionBeanId = oauth2Properties.getOlSessionProperties().getSessionBeanId();
			// This check is outside the try block below, so a blank bean id reaches the caller as
			// an unwrapped IllegalArgumentException.
			Assert.hasText(sessionBeanId, "Session bean id is missing");
			log.debug("User '{}' is not logged in, trying to perform login", username);
			log.debug("Trying to retrieve session with bean id '{}' from application context", sessionBeanId);
			try {
				// This is captured before loadedUser is replaced, because it alone decides between
				// update and create below.
				boolean known = loadedUser != null;
				Session session = (Session) applicationContext.getBean(sessionBeanId);
				session = (Session) ProxyUtil.getTargetObject(session);
				log.debug("Trying to perform login on session of type {}", session.getClass().getSimpleName());
				// Null credentials cause a NullPointerException here, and a blank password fails
				// the assert on the next line. Both are caught below and reported as a failed
				// login.
				String password = authentication.getCredentials().toString();
				Assert.hasText(password, "Password was not provided in security context");
				session.getModule(Login.class).login(username, password);
				loadedUser = new OLSessionOauthUserDetails();
				loadedUser.setUsername(username);
				loadedUser.setPassword(password);
				loadedUser.setSession(session);
				loadedUser.setAccountNonLocked(true);
				loadedUser.setAccountNonExpired(true);
				loadedUser.setCredentialsNonExpired(true);
				loadedUser.setEnabled(true);
				// The user is stored with its new session, so the next call finds it connected and
				// returns early.
				if (known) {
					oauthUserService.update(username, loadedUser);
				} else {
					oauthUserService.create(loadedUser);
				}
			} catch (Exception e) {
				// The cause is logged here because the exception thrown next carries only a
				// message, not the original exception.
				log.error(e.getMessage(), e);
				throw new InternalAuthenticationServiceException(String.format("User with username '%s' failed to login",
						username));
			}
		}
		return loadedUser;
	}
}
