/*
 * Sets up the OAuth2 authorization server: client authentication on the token endpoints, client
 * registration handed to the configured client service, and token issuing. Tokens are kept in a
 * database when a data source qualified olDataSource is injected, otherwise in memory. Token
 * services use a custom service that needs the client service to also be a ClientDetailsService.
 * Refresh tokens are issued but not reused, and when a user details service is present,
 * pre-authenticated tokens are resolved through it. It also exposes the per-authentication lock
 * aspect and its key generator.
 */
package org.obnelor.oauth.config;

import java.util.Arrays;

import javax.sql.DataSource;

import org.obnelor.core.auth.OauthService;
import org.obnelor.core.exceptions.OpenLegacyRuntimeException;
import org.obnelor.oauth.aop.AccessTokenInterceptor;
import org.obnelor.oauth.services.token.OpenLegacyTokenService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.token.AuthenticationKeyGenerator;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.security.oauth2.provider.token.DefaultAuthenticationKeyGenerator;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;
import org.springframework.security.oauth2.provider.token.store.JdbcTokenStore;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

@Configuration
@EnableAuthorizationServer
public class OLAuthorizationServerConfiguration extends AuthorizationServerConfigurerAdapter {

	private final OauthService oauthService;
	private final PasswordEncoder passwordEncoder;
	private final AuthenticationManager authenticationManager;
	private final ErrorHandlerConfiguration errorHandlerConfiguration;
	private final UserDetailsService userDetailsService;
	/**
	 * Not final because an optional setter fills it after construction; a null value selects the
	 * in-memory store.
	 */
	private DataSource dataSource;

	/**
	 * Setter injection with required=false lets the application start without the qualified data
	 * source bean.
	 */
	@Autowired(required = false)
	@Qualifier("olDataSource")
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Autowired
	public OLAuthorizationServerConfiguration(OauthService oauthService, AuthenticationManager authenticationManager,
			PasswordEncoder passwordEncoder, ErrorHandlerConfiguration errorHandlerConfiguration,
			UserDetailsService userDetailsService) {
		this.oauthService = oauthService;
		this.authenticationManager = authenticationManager;
		this.passwordEncoder = passwordEncoder;
		this.errorHandlerConfiguration = errorHandlerConfiguration;
		this.userDetailsService = userDetailsService;
	}

	@Override
	public void configure(AuthorizationServerSecurityConfigurer security) {
		// Clients may send their credentials as form parameters, which are checked with the shared
		// password encoder. The token key endpoint is open to anyone, while the check-token
		// endpoint needs a fully authenticated caller.
		security.accessDeniedHandler(errorHandlerConfiguration.getAccessDeniedHandler())
				.authenticationEntryPoint(errorHandlerConfiguration.getAuthenticationEntryPoint())
				.allowFormAuthenticationForClients().passwordEncoder(passwordEncoder).tokenKeyAccess("permitAll()")
				.checkTokenAccess("fullyAuthenticated");
	}

	@Override
	public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
		oauthService.getOauthClientService().initClientDetailsServiceConfigurer(clients);
	}

	@Override
	public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
		// Inside a @Configuration class, calls to tokenStore() and tokenServices() return the
		// container's beans rather than new objects, so the endpoints and token services share one
		// store. With reuseRefreshTokens(false), each refresh issues a new refresh token.
		endpoints.tokenStore(tokenStore()).tokenServices(tokenServices()).authenticationManager(authenticationManager)
				.userDetailsService(userDetailsService).reuseRefreshTokens(false);
	}

	@Bean
	public TokenStore tokenStore() {
		// The store is chosen by whether the optional setter injected a data source.
		if (dataSource == null) {
			return new InMemoryTokenStore();
		} else {
			return new JdbcTokenStore(dataSource);
		}
	}

	@Primary
	@Bean
	public AuthorizationServerTokenServices tokenServices() {
		OpenLegacyTokenService tokenServices = new OpenLegacyTokenService();
		tokenServices.setTokenStore(tokenStore());
		tokenServices.setAuthenticationManager(authenticationManager);
		// The custom token service looks up client settings through a ClientDetailsService. A
		// client service that is not one makes bean creation fail at startup.
		if (ClientDetailsService.class.isInstance(oauthService.getOauthClientService())) {
			tokenServices.setClientDetailsService((ClientDetailsService)oauthService.getOauthClientService());
			tokenServices.setReuseRefreshToken(false);
			tokenServices.setSupportRefreshToken(true);
			// This replaces the authentication manager set above, so pre-authenticated tokens
			// given to the token service are resolved by loading the user by name through the user
			// details service.
			if (userDetailsService != null) {
				PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
				provider.setPreAuthenticatedUserDetailsService(new UserDetailsByNameServiceWrapper<PreAuthenticatedAuthenticationToken>(
						userDetailsService));
				tokenServices.setAuthenticationManager(new ProviderManager(Arrays.asList(provider)));
			}
			return tokenServices;
		} else {
			throw new OpenLegacyRuntimeException("Invalid client details service instance");
		}
	}

	@Bean
	public AccessTokenInterceptor tokenServiceInterceptor() {
		// Taking the generator from its own bean means the lock keys come from the same generator
		// other beans can inject.
		return new AccessTokenInterceptor(authenticationKeyGenerator());
	}

	@Bean
	public AuthenticationKeyGenerator authenticationKeyGenerator() {
		return new DefaultAuthenticationKeyGenerator();
	}

}
