/*
 * Starts Spring Boot's embedded LDAP server from an LDIF file and points the LDAP user provider at
 * it. Usernames map to entries through a uid pattern under ou=people. A wrong password fails the
 * grant with 400, and the right one yields a token whose /user principal carries the username and
 * the entry's cn as its name.
 */
package org.obnelor.oauth.test;

import static org.springframework.http.HttpMethod.GET;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The password grant binds to a real in-memory directory loaded from the example's LDIF.
 */
@SpringBootTest(properties = { "spring.ldap.embedded.base-dn=dc=example,dc=com",
		"spring.ldap.embedded.ldif=file:example/src/main/resources/users.ldif", "spring.ldap.embedded.port=38389",
		"ol.oauth2.users-provider=LDAP", "ol.oauth2.ldap-properties.url=ldap://localhost:38389",
		"ol.oauth2.ldap-properties.base=dc=example,dc=com", "ol.oauth2.ldap-properties.user-dn-patterns[0]=uid={0},ou=people" })
class LdapUsersTest extends OAuthTestSupport {

	@Test
	void passwordGrantBindsToTheDirectoryAndTheNameComesFromCn() throws Exception {
		token("client_id", "client_secret", "grant_type", "password", "username", "ben", "password", "wrong")
				.andExpect(status().isBadRequest());
		String token = accessToken("client_id", "client_secret", "grant_type", "password", "username", "ben", "password",
				"bens-password");
		call(GET, "/user", token, null).andExpect(jsonPath("$.principal.username").value("ben"))
				.andExpect(jsonPath("$.principal.name").value("Ben Alex"));
	}
}
