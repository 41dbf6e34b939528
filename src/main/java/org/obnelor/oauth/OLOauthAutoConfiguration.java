/*
 * Gathers the OAuth setup into one Spring configuration: importing it registers the authorization
 * server, resource server, method security, web security, SSO, shared error-handler and core bean
 * configurations together.
 */
package org.obnelor.oauth;

import org.obnelor.oauth.config.ErrorHandlerConfiguration;
import org.obnelor.oauth.config.OLAuthorizationServerConfiguration;
import org.obnelor.oauth.config.OLGlobalMethodSecurityConfiguration;
import org.obnelor.oauth.config.OLOauthConfiguration;
import org.obnelor.oauth.config.OLResourceServerConfiguration;
import org.obnelor.oauth.config.OLWebSecurityConfiguration;
import org.obnelor.oauth.properties.SSOConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The body is empty because every bean comes from the imported configurations, so enabling or
 * dropping a part means editing this import list.
 */
@Configuration
@Import({ OLAuthorizationServerConfiguration.class, OLGlobalMethodSecurityConfiguration.class, OLOauthConfiguration.class,
		OLResourceServerConfiguration.class, OLWebSecurityConfiguration.class, SSOConfiguration.class,
		ErrorHandlerConfiguration.class })
public class OLOauthAutoConfiguration {

}
