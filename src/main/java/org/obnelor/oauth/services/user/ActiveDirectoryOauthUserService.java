/*
 * Supplies an Active Directory authentication provider built from the configured LDAP properties
 * and keeps the inherited descriptor extraction.
 */
package org.obnelor.oauth.services.user;

import org.obnelor.core.auth.user.OauthUserDetailsDescriptor;
import org.obnelor.oauth.mappers.OauthActiveDirectoryUserDetailsMapper;
import org.obnelor.oauth.models.properties.LdapProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;

public class ActiveDirectoryOauthUserService extends LdapOauthUserService {

	private static final Logger log = LoggerFactory.getLogger(ActiveDirectoryOauthUserService.class);

	@Override
	public OauthUserDetailsDescriptor extractDetailsFromSecurityContext() {
		// Delegates unchanged to the inherited implementation.
		return super.extractDetailsFromSecurityContext();
	}

	@Override
	public AuthenticationProvider initAuthenticationProvider() {
		LdapProperties ldapProperties = olOauthProperties.getLdapProperties();
		// The configured base is passed as the provider's domain argument and the url as its
		// server address.
		ActiveDirectoryLdapAuthenticationProvider provider = new ActiveDirectoryLdapAuthenticationProvider(ldapProperties.getBase(),
				ldapProperties.getUrl());
		// Sub-error codes in directory responses become specific Spring Security exceptions, and
		// the credentials from each authentication request are used to bind.
		provider.setConvertSubErrorCodesToExceptions(true);
		provider.setUseAuthenticationRequestCredentials(true);
		try {
			// A test login with the configured account; a rejection is only logged, so the
			// provider is set up and returned regardless.
			provider.authenticate(new UsernamePasswordAuthenticationToken(ldapProperties.getUserDn(), ldapProperties.getPassword()));
		} catch (AuthenticationException e) {
			log.warn("The directory did not accept the configured account: {}", e.getMessage());
		}
		provider.setUserDetailsContextMapper(new OauthActiveDirectoryUserDetailsMapper());
		return provider;
	}

}
