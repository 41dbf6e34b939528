/*
 * Boots the application with settings that turn off the default accounts and set the ROLE_ prefix.
 * It declares one user, root, with the ADMIN and APP authorities, and one client, app, limited to
 * the password grant and the read scope. The tests check that only these accounts get tokens and
 * how the prefix and ADMIN show on the stored user. One test also checks that a properties object
 * built outside Spring still gets a default client with a validity.
 */
package org.obnelor.oauth.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.obnelor.core.auth.user.OLOauthUserDetails;
import org.obnelor.core.auth.user.OauthUserService;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Users and clients from the settings, without the defaults, under the ROLE_ prefix.
 */
@SpringBootTest(properties = { "ol.oauth2.init-defaults=false", "ol.oauth2.role-prefix=ROLE_",
		"ol.oauth2.in-memory-users.users[0].username=root", "ol.oauth2.in-memory-users.users[0].password=roots-password",
		"ol.oauth2.in-memory-users.users[0].authorities-from-properties=ADMIN,APP",
		"ol.oauth2.in-memory-clients.clients[0].client-id=app", "ol.oauth2.in-memory-clients.clients[0].client-secret=app-secret",
		"ol.oauth2.in-memory-clients.clients[0].authorized-grant-types=password",
		"ol.oauth2.in-memory-clients.clients[0].scope=read" })
class SettingsTest extends OAuthTestSupport {

	@Autowired
	OauthUserService<? extends OLOauthUserDetails> users;

	@Test
	void configuredUsersAndClientsReplaceTheDefaults() throws Exception {
		// The configured user, asking through the configured client, is answered with 200.
		token("app", "app-secret", "grant_type", "password", "username", "root", "password", "roots-password")
				.andExpect(status().isOk());
		// The default user is refused with 400, because init-defaults=false keeps it out of the
		// store.
		token("app", "app-secret", "grant_type", "password", "username", "user", "password", "password")
				.andExpect(status().isBadRequest());
		// The default client fails client authentication with 401 rather than 400, since it was
		// never registered.
		token("client_id", "client_secret", "grant_type", "client_credentials").andExpect(status().isUnauthorized());
	}

	@Test
	void defaultClientHasAnAccessTokenValidity() {
		// Built with new, so none of the settings above reach it; init() alone fills in the
		// defaults.
		OLOauthProperties defaults = new OLOauthProperties();
		defaults.init();
		// The first default client is expected to carry 60 * 1000 = 60000 seconds.
		assertThat(defaults.getInMemoryClients().getClients().get(0).getAccessTokenValiditySeconds()).isEqualTo(60 * 1000);
	}

	@Test
	void rolesCarryThePrefixAndAdminMarksTheUserInitial() {
		OLOauthUserDetails root = users.getByUsername("root");
		// The configured authorities ADMIN and APP each come back with the ROLE_ prefix put in
		// front.
		assertThat(root.getRoles()).containsExactlyInAnyOrder("ROLE_ADMIN", "ROLE_APP");
		assertThat(root.isInitial()).isTrue();
	}
}
