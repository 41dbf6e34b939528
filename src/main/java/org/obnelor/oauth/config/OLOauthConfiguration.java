/*
 * Builds the core OAuth beans: the properties, the user and client services chosen from those
 * properties, the service that combines them with the token store, a BCrypt password encoder, the
 * context utility and two token-validator listeners. It also imports the data configuration and
 * the authentication, client and user controllers. An application can replace the user or client
 * service by defining its own bean, and then the property-driven choice is skipped.
 */
package org.obnelor.oauth.config;

import org.obnelor.core.auth.OauthService;
import org.obnelor.core.auth.client.ClientServiceListener;
import org.obnelor.core.auth.client.OauthClientService;
import org.obnelor.core.auth.user.OauthUserService;
import org.obnelor.core.auth.user.UserServiceListener;
import org.obnelor.core.auth.utils.Oauth2ContextUtility;
import org.obnelor.oauth.config.data.OLOauthDataConfiguration;
import org.obnelor.oauth.controllers.AuthenticationController;
import org.obnelor.oauth.controllers.DefaultClientController;
import org.obnelor.oauth.controllers.DefaultUserController;
import org.obnelor.oauth.listener.ClientServiceTokenValidatorListener;
import org.obnelor.oauth.listener.UserServiceTokenValidatorListener;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.obnelor.oauth.services.DefaultOauthService;
import org.obnelor.oauth.services.client.InMemoryOauthClientService;
import org.obnelor.oauth.services.client.JdbcOauthClientService;
import org.obnelor.oauth.services.user.ActiveDirectoryOauthUserService;
import org.obnelor.oauth.services.user.InMemoryOauthUserService;
import org.obnelor.oauth.services.user.JdbcOauthUserService;
import org.obnelor.oauth.services.user.LdapOauthUserService;
import org.obnelor.oauth.services.user.OLSessionOauthUserService;
import org.obnelor.oauth.utils.Oauth2ContextUtilityImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.provider.token.TokenStore;

@Configuration
@Import({ OLOauthDataConfiguration.class, AuthenticationController.class, DefaultClientController.class,
		DefaultUserController.class })
public class OLOauthConfiguration {

	private static final Logger log = LoggerFactory.getLogger(OLOauthConfiguration.class);

	@Bean
	public OLOauthProperties olOauthProperties() {
		return new OLOauthProperties();
	}

	// The token store is injected lazily, as a proxy resolved on first use, because the store bean
	// comes from the authorization server configuration, which itself needs this service in its
	// constructor.
	@Bean
	public OauthService oauthService(OLOauthProperties olOauthProperties, OauthUserService oauthUserService,
			OauthClientService oauthClientService, @Lazy TokenStore tokenStore) {
		return new DefaultOauthService(olOauthProperties, oauthUserService, oauthClientService, tokenStore);
	}

	@ConditionalOnMissingBean(OauthUserService.class)
	@Bean
	public OauthUserService oauthUserService(OLOauthProperties olOauthProperties) throws Exception {
		return initOauthUserService(olOauthProperties);
	}

	@ConditionalOnMissingBean(OauthClientService.class)
	@Bean
	public OauthClientService oauthClientService(OLOauthProperties olOauthProperties) throws Exception {
		return initOauthClientService(olOauthProperties);
	}

	// The authorization server checks client secrets with this encoder, so stored client secrets
	// must be BCrypt hashes.
	@Bean
	public PasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}

	@Bean
	public Oauth2ContextUtility oauth2ContextUtility() {
		return new Oauth2ContextUtilityImpl();
	}

	@Bean
	public ClientServiceListener clientServiceTokenValidatorListener() {
		return new ClientServiceTokenValidatorListener();
	}

	@Bean
	public UserServiceListener userServiceTokenValidatorListener() {
		return new UserServiceTokenValidatorListener();
	}

	private OauthUserService initOauthUserService(OLOauthProperties olOauthProperties) throws Exception {

		// A missing provider stops startup with a checked exception instead of yielding a null
		// service.
		if (olOauthProperties.getUsersProvider() == null) {
			throw new Exception("Oauth user provider property is missing");
		}
		// Each provider value maps to a new service instance; for example, LDAP yields an
		// LdapOauthUserService. Any value without a case reaches the default branch and fails.
		switch (olOauthProperties.getUsersProvider()) {
			case IN_MEMORY:
				return new InMemoryOauthUserService();
			case LDAP:
				return new LdapOauthUserService();
			case ACTIVE_DIRECTORY:
				return new ActiveDirectoryOauthUserService();
			case OPENLEGACY_SESSION:
				return new OLSessionOauthUserService();
			case JDBC:
				return new JdbcOauthUserService();
			default:
				throw new Exception("Problem initializing OauthUserService");
		}
	}

	// Only IN_MEMORY and JDBC are accepted for clients; any other value fails startup.
	private OauthClientService initOauthClientService(OLOauthProperties olOauthProperties) throws Exception {
		if (olOauthProperties.getClientsProvider() == null) {
			throw new Exception("Oauth client provider property is missing");
		}
		switch (olOauthProperties.getClientsProvider()) {
			case IN_MEMORY:
				return new InMemoryOauthClientService();
			case JDBC:
				return new JdbcOauthClientService();
			default:
				throw new Exception("Problem initializing OauthClientService");
		}
	}
}
