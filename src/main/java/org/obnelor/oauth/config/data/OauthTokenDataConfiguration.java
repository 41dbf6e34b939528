/*
 * Registers the token entity package for JPA scanning with no property condition, unlike the
 * client and user configurations.
 */
package org.obnelor.oauth.config.data;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@EntityScan(value = {"org.obnelor.core.auth.token"})
public class OauthTokenDataConfiguration {
}
