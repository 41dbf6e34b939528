/*
 * Enables @Secured and pre/post annotation checks on methods. It applies one configurable role
 * prefix wherever roles are compared: in OAuth2 security expressions, in the role voters of the
 * access decision manager, and in the granted authority defaults bean.
 */
package org.obnelor.oauth.config;

import org.obnelor.oauth.properties.OLOauthProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;
import org.springframework.security.config.core.GrantedAuthorityDefaults;
import org.springframework.security.oauth2.provider.expression.OAuth2MethodSecurityExpressionHandler;

@Configuration
@EnableGlobalMethodSecurity(securedEnabled = true, prePostEnabled = true)
public class OLGlobalMethodSecurityConfiguration extends GlobalMethodSecurityConfiguration {

	private final OLOauthProperties olOauthProperties;

	@Override
	protected MethodSecurityExpressionHandler createExpressionHandler() {
		OAuth2MethodSecurityExpressionHandler expressionHandler = new OAuth2MethodSecurityExpressionHandler();
		// The prefix is passed on even when it is null, whereas accessDecisionManager changes
		// voters only for a non-null prefix.
		expressionHandler.setDefaultRolePrefix(olOauthProperties.getRolePrefix());
		return expressionHandler;
	}

	@Override
	protected AccessDecisionManager accessDecisionManager() {
		// The cast relies on the parent building an AffirmativeBased manager, in which a single
		// voter granting access is enough.
		AffirmativeBased accessDecisionManager = (AffirmativeBased)super.accessDecisionManager();
		if (olOauthProperties.getRolePrefix() != null) {
			// Only RoleVoter instances get the prefix. For example, with prefix APP_,
			// @Secured("APP_ADMIN") is voted on by the role voter and matched against an authority
			// named APP_ADMIN.
			accessDecisionManager.getDecisionVoters().stream().filter(RoleVoter.class::isInstance).map(RoleVoter.class::cast)
					.forEach(roleVoter -> roleVoter.setRolePrefix(olOauthProperties.getRolePrefix()));
		}
		return accessDecisionManager;
	}

	@Bean
	protected GrantedAuthorityDefaults grantedAuthorityDefaults() {
		return new GrantedAuthorityDefaults(olOauthProperties.getRolePrefix());
	}

	public OLGlobalMethodSecurityConfiguration(OLOauthProperties olOauthProperties) {
		super();
		this.olOauthProperties = olOauthProperties;
	}

}
