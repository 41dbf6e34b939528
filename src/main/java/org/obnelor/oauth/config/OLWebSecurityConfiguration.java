/*
 * Builds one authentication manager from the user service's provider, lists paths that skip
 * security entirely, and limits this filter chain to the sign-in paths. The manager is also
 * published as a bean, so other configuration can authenticate with the same instance.
 */
package org.obnelor.oauth.config;

import org.obnelor.core.auth.OauthService;
import org.obnelor.oauth.properties.SSOConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

/**
 * Users are checked by the provider of the configured user service. The browser sign-in of
 * SSOConfiguration runs in a chain of its own, ahead of the resource server's: Spring's login form
 * at /login posts to the configured login path, and /oauth/authorize sits behind it.
 */
@Configuration
@EnableWebSecurity
@Order(2)
public class OLWebSecurityConfiguration extends WebSecurityConfigurerAdapter {

	private final OauthService oauthService;
	private final SSOConfiguration ssoConfiguration;

	public OLWebSecurityConfiguration(OauthService oauthService, SSOConfiguration ssoConfiguration) {
		this.oauthService = oauthService;
		this.ssoConfiguration = ssoConfiguration;
	}

	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {
		// Called once while the manager is built, so the provider comes from whichever user
		// service OauthService returns at startup.
		auth.authenticationProvider(oauthService.getOauthUserService().initAuthenticationProvider());
	}

	@Bean
	@Override
	public AuthenticationManager authenticationManagerBean() throws Exception {
		return super.authenticationManagerBean();
	}

	@Override
	public void configure(WebSecurity web) {
		// Ignored paths bypass the whole filter chain, so no security context is set up for
		// requests to them.
		web.ignoring().antMatchers(oauthService.getIgnoring());
	}

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// requestMatchers confines this chain to the required paths and the login path, and other
		// requests fall through to later chains. /login and the login path must stay open, or the
		// form and its submission would themselves demand a login.
		http.requestMatchers().antMatchers(SSOConfiguration.REQUIRED_PATHS).antMatchers(ssoConfiguration.getLoginPath())
				.and().authorizeRequests()
				.antMatchers("/login", ssoConfiguration.getLoginPath()).permitAll().anyRequest().authenticated().and()
				.formLogin().loginProcessingUrl(ssoConfiguration.getLoginPath())
				.usernameParameter(ssoConfiguration.getUserParameter())
				.passwordParameter(ssoConfiguration.getPasswordParameter());
	}
}
