/*
 * Tests the Active Directory user provider against a directory server that is started once for the
 * class on the local port the url property names. One test drives the password grant with a wrong
 * and then a right password, and reads the display name back through /user. The other builds the
 * user service by hand with a service account the directory refuses. It checks that the resulting
 * provider still authenticates a user with that user's own password.
 */
package org.obnelor.oauth.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obnelor.oauth.models.properties.LdapProperties;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.obnelor.oauth.services.user.ActiveDirectoryOauthUserService;
import org.obnelor.stubs.ActiveDirectoryStandIn;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * The password grant authenticates against the Active Directory stand-in.
 */
@SpringBootTest(properties = { "ol.oauth2.users-provider=ACTIVE_DIRECTORY",
		"ol.oauth2.ldap-properties.url=ldap://localhost:38390/", "ol.oauth2.ldap-properties.base=example.com",
		"ol.oauth2.ldap-properties.user-dn=admin", "ol.oauth2.ldap-properties.password=admin-secret" })
class ActiveDirectoryUsersTest extends OAuthTestSupport {

	// Static because JUnit runs the @BeforeAll and @AfterAll methods on the class, not on an
	// instance.
	static ActiveDirectoryStandIn directory;

	@Autowired
	OLOauthProperties properties;

	@BeforeAll
	static void startDirectory() throws Exception {
		// The domain and port must match the base and url properties in the annotation, or the
		// application's provider would reach no directory.
		directory = new ActiveDirectoryStandIn("example.com", 38390);
		// This entry matches the user-dn and password properties, giving the configured service
		// account something to bind as.
		directory.addUser("admin", "admin-secret", "Directory Admin");
		directory.addUser("carol", "carols-password", "Carol Smith");
		directory.start();
	}

	@AfterAll
	static void stopDirectory() {
		directory.shutDown();
	}

	@Test
	void passwordGrantAuthenticatesAgainstTheDirectoryAndTheNameComesFromDisplayname() throws Exception {
		// A wrong password fails the grant and is answered with 400, before the right password is
		// tried.
		token("client_id", "client_secret", "grant_type", "password", "username", "carol", "password", "wrong")
				.andExpect(status().isBadRequest());
		String token = accessToken("client_id", "client_secret", "grant_type", "password", "username", "carol", "password",
				"carols-password");
		call(GET, "/user", token, null).andExpect(jsonPath("$.principal.username").value("carol"))
				.andExpect(jsonPath("$.principal.name").value("Carol Smith"));
	}

	@Test
	void aRefusedServiceAccountStillGivesAProviderThatChecksUsers() {
		LdapProperties refused = new LdapProperties();
		// Url and base come from the running context so this provider reaches the same directory;
		// only the service account's password differs.
		refused.setUrl(properties.getLdapProperties().getUrl());
		refused.setBase(properties.getLdapProperties().getBase());
		refused.setUserDn("admin");
		refused.setPassword("wrong");
		OLOauthProperties settings = new OLOauthProperties();
		settings.setLdapProperties(refused);
		ActiveDirectoryOauthUserService service = new ActiveDirectoryOauthUserService();
		service.setOlOauthProperties(settings);
		// The service is built outside the Spring context, so only the settings passed through
		// setOlOauthProperties apply to the provider it creates.
		assertThat(service.initAuthenticationProvider()
				.authenticate(new UsernamePasswordAuthenticationToken("carol", "carols-password")).isAuthenticated()).isTrue();
	}
}
