/*
 * Two nested classes each start their own Spring context, one with no role prefix and one with
 * ROLE_. Each calls the application's /api endpoints with tokens for a user who holds the APP role
 * and for one who is refused. Most tokens come from the admin client through passwordToken. A
 * token from the test-scope client shows the scope check refusing a user who passes the role
 * checks.
 */
package org.obnelor.oauth.test;

import static org.hamcrest.Matchers.contains;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Method security on the application's own bean, under both role prefixes, and
 * the request context helper.
 */
class MethodSecurityTest {

	@Nested
	@SpringBootTest
	class WithoutPrefix extends OAuthTestSupport {

		@Test
		void rolesAndScopesGuardTheApplicationsMethods() throws Exception {
			String user = passwordToken("user", "password");
			String nora = passwordToken("nora", "noras-password");
			call(GET, "/api/role", user, null).andExpect(status().isOk());
			call(GET, "/api/secured", user, null).andExpect(status().isOk());
			call(GET, "/api/role", nora, null).andExpect(status().isForbidden());
			call(GET, "/api/secured", nora, null).andExpect(status().isForbidden());
			call(GET, "/api/scope", user, null).andExpect(status().isOk());
			// The same user through the other client gets a token without the scope /api/scope
			// requires, so the answer is 403.
			call(GET, "/api/scope", accessToken("client_id", "client_secret", "grant_type", "password", "username", "user",
					"password", "password"), null).andExpect(status().isForbidden());
		}

		@Test
		void contextHelperAnswersTheTokensClientUserScopeAndAuthorities() throws Exception {
			call(GET, "/api/context", passwordToken("user", "password"), null).andExpect(jsonPath("$.clientId").value("admin"))
					.andExpect(jsonPath("$.username").value("user"))
					.andExpect(jsonPath("$.scope", contains("ol-admin-full-access")))
					.andExpect(jsonPath("$.authorities[*].authority", contains("APP")));
			// A client credentials token has no user, and the helper answers the username as the
			// string "null".
			call(GET, "/api/context", adminToken(), null).andExpect(jsonPath("$.username").value("null"));
		}
	}

	@Nested
	@SpringBootTest(properties = "ol.oauth2.role-prefix=ROLE_")
	class WithRolePrefix extends OAuthTestSupport {

		@Test
		void rolesAreCheckedWithThePrefix() throws Exception {
			String user = passwordToken("user", "password");
			call(GET, "/api/role", user, null).andExpect(status().isOk());
			// With the prefix on, the endpoint written for prefixed roles accepts the user, while
			// the unprefixed check at /api/secured now refuses.
			call(GET, "/api/secured-prefixed", user, null).andExpect(status().isOk());
			call(GET, "/api/secured", user, null).andExpect(status().isForbidden());
			call(GET, "/api/role", passwordToken("nora", "noras-password"), null).andExpect(status().isForbidden());
		}
	}
}
