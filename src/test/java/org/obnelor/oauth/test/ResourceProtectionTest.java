/*
 * Checks what a request reaches with no token, with the test-scope client's token and with an
 * admin token, and which paths are open without any token. It also checks that /user/logout
 * revokes a user's access token and its refresh token, and a client credentials token as well.
 */
package org.obnelor.oauth.test;

import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * What each kind of token reaches, the current user and logout.
 */
@SpringBootTest
class ResourceProtectionTest extends OAuthTestSupport {

	@Test
	void managementNeedsATokenWithTheAdminScope() throws Exception {
		// An anonymous call is answered 401 with an error body naming unauthorized.
		call(GET, "/oauth/user", null, null).andExpect(status().isUnauthorized())
				.andExpect(jsonPath("$.error").value("unauthorized"));
		String testScope = accessToken("client_id", "client_secret", "grant_type", "client_credentials");
		// Authenticated but without the admin scope, both management endpoints answer 403.
		call(GET, "/oauth/user", testScope, null).andExpect(status().isForbidden());
		call(GET, "/oauth/client", testScope, null).andExpect(status().isForbidden());
		call(GET, "/oauth/user", adminToken(), null).andExpect(status().isOk());
	}

	@Test
	void healthAndIgnoredPathsNeedNoToken() throws Exception {
		call(GET, "/actuator/health", null, null).andExpect(status().isOk());
		// The ignored path answers without a token, while /api stays guarded.
		call(GET, "/open/ping", null, null).andExpect(status().isOk()).andExpect(content().string("pong"));
		call(GET, "/api/role", null, null).andExpect(status().isUnauthorized());
	}

	@Test
	void logoutRevokesTheAccessTokenAndItsRefreshToken() throws Exception {
		java.util.Map<String, Object> tokens = tokenJson("admin", "admin_secret", "grant_type", "password", "username",
				"user", "password", "password");
		String token = (String) tokens.get("access_token");
		call(GET, "/user", token, null).andExpect(status().isOk()).andExpect(jsonPath("$.name").value("user"))
				.andExpect(jsonPath("$.principal.username").value("user"));
		// After logout the access token is refused, and its refresh token no longer buys a new
		// one, failing the grant with 400.
		call(POST, "/user/logout", token, null).andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true));
		call(GET, "/user", token, null).andExpect(status().isUnauthorized());
		token("admin", "admin_secret", "grant_type", "refresh_token", "refresh_token", (String) tokens.get("refresh_token"))
				.andExpect(status().isBadRequest());

		String clientToken = adminToken();
		// A client credentials token has no user, yet logout still succeeds and revokes it.
		call(POST, "/user/logout", clientToken, null).andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true));
		call(GET, "/user", clientToken, null).andExpect(status().isUnauthorized());
	}
}
