/*
 * Runs the application with its default accounts and checks the token endpoint. The defaults are
 * the clients client_id and admin and the user "user" with the password "password". The tests
 * cover the password, client-credentials and refresh grants, the check_token answer, and the
 * refusal of an old refresh token. They also check that the token services bean is proxied with
 * AccessTokenInterceptor, that ten simultaneous requests for one user and client get a single
 * token, and that an unchecked error raised under it reaches the caller unchanged.
 */
package org.obnelor.oauth.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.obnelor.oauth.aop.AccessTokenInterceptor;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.oauth2.provider.ClientRegistrationException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * The grants, the token check, one token per user and client under load.
 */
@SpringBootTest
class TokenEndpointTest extends OAuthTestSupport {

	@Autowired
	AuthorizationServerTokenServices tokenServices;

	@Test
	void passwordGrantForDefaultUserAnswersAnAccessToken() throws Exception {
		token("client_id", "client_secret", "grant_type", "password", "username", "user", "password", "password")
				.andExpect(status().isOk()).andExpect(jsonPath("$.access_token").isString());
	}

	@Test
	void wrongPasswordIsInvalidGrant() throws Exception {
		// A wrong password is answered with 400 and the OAuth error code invalid_grant.
		token("client_id", "client_secret", "grant_type", "password", "username", "user", "password", "wrong")
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("invalid_grant"));
	}

	@Test
	void clientCredentialsGrantAnswersAnAccessToken() throws Exception {
		// This client is registered with the scope "test", which the answer echoes.
		token("client_id", "client_secret", "grant_type", "client_credentials").andExpect(status().isOk())
				.andExpect(jsonPath("$.scope").value("test"));
	}

	@Test
	void refreshGivesNewRefreshTokenAndTheOldOneIsRefused() throws Exception {
		Map<String, Object> first = tokenJson("admin", "admin_secret", "grant_type", "password", "username", "user",
				"password", "password");
		String oldRefresh = (String) first.get("refresh_token");
		Map<String, Object> refreshed = tokenJson("admin", "admin_secret", "grant_type", "refresh_token", "refresh_token",
				oldRefresh);
		// Each refresh rotates the refresh token, so the answer carries a different one.
		assertThat(refreshed.get("refresh_token")).isNotNull().isNotEqualTo(oldRefresh);
		// Once rotated, the old refresh token is refused as an invalid grant.
		token("admin", "admin_secret", "grant_type", "refresh_token", "refresh_token", oldRefresh)
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("invalid_grant"));
	}

	@Test
	void checkTokenAnswersClientUserAndScope() throws Exception {
		String token = passwordToken("user", "password");
		// The check is authenticated as client_id, but the token reports client admin with
		// ol-admin-full-access, so passwordToken issues it to the admin client.
		mvc.perform(post("/oauth/check_token").header("Authorization", basic("client_id", "client_secret")).param("token",
				token)).andExpect(status().isOk()).andExpect(jsonPath("$.client_id").value("admin"))
				.andExpect(jsonPath("$.user_name").value("user")).andExpect(jsonPath("$.scope[0]").value("ol-admin-full-access"));
	}

	@Test
	void concurrentRequestsForOneUserAndClientGetTheSameToken() throws Exception {
		assertThat(AopUtils.isAopProxy(tokenServices)).isTrue();
		// The advisor is found by matching the interceptor's class name in the advice's string
		// form.
		assertThat(((Advised) tokenServices).getAdvisors()).anyMatch(
				advisor -> advisor.getAdvice().toString().contains(AccessTokenInterceptor.class.getName()));
		// Ten threads request a token for the same user and client at once. Every answer must
		// equal the first, so concurrent creation yields one token rather than ten.
		ExecutorService pool = Executors.newFixedThreadPool(10);
		try {
			List<Future<String>> answers = new ArrayList<>();
			for (int i = 0; i < 10; i++) {
				answers.add(pool.submit(() -> accessToken("client_id", "client_secret", "grant_type", "password", "username",
						"nora", "password", "noras-password")));
			}
			// get() blocks until the request is done, and rethrows any failure as an
			// ExecutionException.
			String first = answers.get(0).get();
			for (Future<String> answer : answers) {
				assertThat(answer.get()).isNotNull().isEqualTo(first);
			}
		} finally {
			// In finally, so the threads are released even when an assertion fails.
			pool.shutdown();
		}
	}

	@Test
	void aLockedTokenRequestPassesUncheckedErrorsOnAsThrown() {
		// An approved request for the client id "gone" with the read scope; the null user makes it
		// a client-only authentication.
		OAuth2Request request = new OAuth2Request(Map.of(), "gone", List.of(), true, Set.of("read"), Set.of(), null,
				Set.of(), Map.of());
		// Goes through the proxied token services, and expects the ClientRegistrationException to
		// arrive as itself, not wrapped by the interceptor.
		assertThatThrownBy(() -> tokenServices.createAccessToken(new OAuth2Authentication(request, null)))
				.isInstanceOf(ClientRegistrationException.class);
	}
}
