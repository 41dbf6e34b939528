/*
 * Sets the OAuth2 resource server rules for incoming requests and its error handling, and backs
 * off when a bean of this type already exists.
 */
package org.obnelor.oauth.config;

import org.obnelor.core.auth.DefaultProtectedEndpoints;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.obnelor.oauth.properties.SSOConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;

@Configuration
@EnableResourceServer
@ConditionalOnMissingBean(OLResourceServerConfiguration.class)
public class OLResourceServerConfiguration extends ResourceServerConfigurerAdapter {

	private final ErrorHandlerConfiguration errorHandlerConfiguration;
	private final OLOauthProperties oauthProperties;

	@Override
	public void configure(HttpSecurity http) throws Exception {
		// Matchers are tried in order and the first match wins. SSO paths and the actuator info
		// and health endpoints are open, the default protected endpoints need the configured
		// access expression, and every other request needs an authenticated caller. Moving
		// anyRequest earlier would hide the specific rules.
		http.authorizeRequests().antMatchers(SSOConfiguration.REQUIRED_PATHS).permitAll().antMatchers("/actuator/info", "/actuator/health")
				.permitAll()
				.antMatchers(DefaultProtectedEndpoints.getEndpointArray()).access(oauthProperties.getAccessExpression())
				.anyRequest().authenticated();
	}

	@Override
	public void configure(ResourceServerSecurityConfigurer resources) throws Exception {
		// Uses the same handlers as the authorization server, so both report denied and
		// unauthenticated requests the same way.
		resources.accessDeniedHandler(errorHandlerConfiguration.getAccessDeniedHandler()).authenticationEntryPoint(
				errorHandlerConfiguration.getAuthenticationEntryPoint());
	}


	public OLResourceServerConfiguration(ErrorHandlerConfiguration errorHandlerConfiguration, OLOauthProperties oauthProperties) {
		super();
		this.errorHandlerConfiguration = errorHandlerConfiguration;
		this.oauthProperties = oauthProperties;
	}
}
