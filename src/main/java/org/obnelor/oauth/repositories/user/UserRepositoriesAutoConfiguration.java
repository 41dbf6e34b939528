/*
 * Empty Spring configuration class; it declares no beans.
 */
package org.obnelor.oauth.repositories.user;

import org.springframework.context.annotation.Configuration;

@Configuration
public class UserRepositoriesAutoConfiguration {
}
