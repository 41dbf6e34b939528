/*
 * Groups the client, token and user data configurations so that importing this one class brings in
 * all three.
 */
package org.obnelor.oauth.config.data;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({OauthClientDataConfiguration.class, OauthTokenDataConfiguration.class, OauthUserDataConfiguration.class})
public class OLOauthDataConfiguration {

}
