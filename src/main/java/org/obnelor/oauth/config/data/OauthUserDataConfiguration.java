/*
 * Turns on JPA repositories for users only when the property ol.oauth2.users-provider equals JDBC.
 * The repositories are found in the package of the given marker class and bound to
 * olEntityManagerFactory and olTransactionManager, and user entities come from the user package.
 */
package org.obnelor.oauth.config.data;

import org.obnelor.oauth.repositories.user.UserRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@ConditionalOnProperty(name = "ol.oauth2.users-provider", havingValue = "JDBC")
@EnableJpaRepositories(entityManagerFactoryRef = "olEntityManagerFactory",
		transactionManagerRef = "olTransactionManager",
		basePackageClasses = {UserRepositoriesAutoConfiguration.class})
@EntityScan(value = {"org.obnelor.core.auth.user"})
public class OauthUserDataConfiguration {
}
