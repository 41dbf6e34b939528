/*
 * Abstract base for the tests of one user and client store, run once per subclass. Each subclass
 * supplies provider() and readOnly(), the values the provider endpoints must report. Each test
 * changes accounts through the admin endpoints under /oauth/user and /oauth/client. It then checks
 * the effect through the token endpoint, /user and /oauth/check_token. The builders user() and
 * client() make the request bodies, and admin, clientToken and userToken wrap the shared call and
 * token helpers. Each test works under its own account names, so no POST meets an account left
 * behind by another test in a shared store.
 */
package org.obnelor.oauth.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.lessThan;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.ResultActions;

/**
 * A user and client store: the management endpoints, and the tokens
 * revoked or shortened when a user or client changes.
 */
abstract class StoreTests extends OAuthTestSupport {

	/**
	 * The store name that both /oauth/user/provider and /oauth/client/provider must answer as
	 * $.name.
	 */
	protected abstract String provider();

	/**
	 * The flag /oauth/user/provider must answer as $.readOnly.
	 */
	protected abstract boolean readOnly();

	/**
	 * Starts from username, password, the name "Name of <username>" and the roles [APP]. The
	 * values in more are key/value pairs applied in order, so a key already set is replaced:
	 * user("dora", "pw", "roles", List.of("AUDITOR")) ends with roles [AUDITOR]. An odd count
	 * fails at more[i + 1], and a non-String key fails at the cast.
	 */
	static Map<String, Object> user(String username, String password, Object... more) {
		// Copied into a HashMap because the Map.of result is immutable and would reject the put
		// calls below.
		Map<String, Object> user = new HashMap<>(Map.of("username", username, "password", password, "name",
				"Name of " + username, "roles", List.of("APP")));
		for (int i = 0; i < more.length; i += 2) {
			user.put((String) more[i], more[i + 1]);
		}
		return user;
	}

	/**
	 * Returns an immutable map, so a caller that must drop or change a key copies it first, as the
	 * client-change test does.
	 */
	static Map<String, Object> client(String clientId, String secret, int validity) {
		return Map.of("clientId", clientId, "clientSecret", secret, "name", "Name of " + clientId, "authorizedGrantTypes",
				List.of("client_credentials"), "scope", List.of("read"), "accessTokenValiditySeconds", validity);
	}

	ResultActions admin(HttpMethod method, String path, Object body) throws Exception {
		// Each call presents the admin token, so these requests pass the management endpoints'
		// access checks.
		return call(method, path, adminToken(), body);
	}

	ResultActions clientToken(String clientId, String secret) throws Exception {
		return token(clientId, secret, "grant_type", "client_credentials");
	}

	ResultActions userToken(String username, String password) throws Exception {
		// Uses the password grant through the default client_id/client_secret client.
		return token("client_id", "client_secret", "grant_type", "password", "username", username, "password", password);
	}

	@Test
	void addedUserGetsTokensAndIsShownWithoutPassword() throws Exception {
		admin(POST, "/oauth/user", user("amy", "amys-password")).andExpect(status().isOk());
		userToken("amy", "amys-password").andExpect(status().isOk());
		// Reads of a user mask the stored password as "N/A".
		admin(GET, "/oauth/user/amy", null).andExpect(jsonPath("$.password").value("N/A"))
				.andExpect(jsonPath("$.name").value("Name of amy"));
		admin(GET, "/oauth/user", null).andExpect(jsonPath("$[*].username", hasItem("amy")));
		admin(GET, "/oauth/user/provider", null).andExpect(jsonPath("$.name").value(provider()))
				.andExpect(jsonPath("$.readOnly").value(readOnly()));
	}

	@Test
	void userUpdateChangesOrKeepsThePasswordAndRenames() throws Exception {
		admin(POST, "/oauth/user", user("bea", "first")).andExpect(status().isOk());
		admin(PUT, "/oauth/user/bea", user("bea", "second")).andExpect(status().isOk());
		// After the PUT, only the new password is accepted; the old one is refused with 400.
		userToken("bea", "first").andExpect(status().isBadRequest());
		userToken("bea", "second").andExpect(status().isOk());
		// Sending "N/A" as the password keeps the stored one, so this PUT only renames bea to
		// beatrice.
		admin(PUT, "/oauth/user/bea", user("beatrice", "N/A")).andExpect(status().isOk());
		userToken("beatrice", "second").andExpect(status().isOk());
		admin(GET, "/oauth/user/bea", null).andExpect(status().isNotFound());
	}

	@Test
	void userRulesRefuseDuplicatesEmptyNamesAndBadCharacters() throws Exception {
		admin(POST, "/oauth/user", user("cid", "pw")).andExpect(status().isOk());
		// A second POST with the same username is refused with 409 rather than overwriting the
		// first.
		admin(POST, "/oauth/user", user("cid", "pw")).andExpect(status().isConflict());
		admin(POST, "/oauth/user", user("", "pw")).andExpect(status().isBadRequest());
		// %3C decodes to "<". The failed path check surfaces as a thrown exception with a
		// ConstraintViolationException root cause, not as a status, so the call is wrapped in
		// assertThatThrownBy.
		assertThatThrownBy(() -> admin(GET, "/oauth/user/a%3Cb", null))
				.hasRootCauseInstanceOf(ConstraintViolationException.class);
		admin(DELETE, "/oauth/user/cid", null).andExpect(status().isOk());
		admin(GET, "/oauth/user/cid", null).andExpect(status().isNotFound());
	}

	@Test
	void userSearchMatchesEveryGivenField() throws Exception {
		admin(POST, "/oauth/user", user("dora", "pw", "roles", List.of("AUDITOR"))).andExpect(status().isOk());
		admin(POST, "/oauth/user", user("doris", "pw", "enabled", false)).andExpect(status().isOk());
		// "dor" is a part of both usernames, so the userName filter matches on substrings.
		admin(POST, "/oauth/user/search", Map.of("userName", "dor")).andExpect(
				jsonPath("$[*].username", containsInAnyOrder("dora", "doris")));
		// "audit" matches the role AUDITOR, so the match is on part of the authority and ignores
		// case. Given fields combine, leaving only dora.
		admin(POST, "/oauth/user/search", Map.of("userName", "dor", "authority", "audit")).andExpect(jsonPath("$", hasSize(1)))
				.andExpect(jsonPath("$[0].username").value("dora"));
		admin(POST, "/oauth/user/search", Map.of("userName", "dor", "enabled", false)).andExpect(jsonPath("$", hasSize(1)))
				.andExpect(jsonPath("$[0].username").value("doris"));
		// Neither user is locked, so adding locked=true to the same name filter leaves nothing.
		admin(POST, "/oauth/user/search", Map.of("userName", "dor", "locked", true)).andExpect(jsonPath("$", hasSize(0)));
	}

	@Test
	void addedClientGetsTokensAndIsListedWithoutSecret() throws Exception {
		admin(POST, "/oauth/client", client("app-a", "secret-a", 600)).andExpect(status().isOk());
		admin(POST, "/oauth/client", client("app-b", "secret-b", 600)).andExpect(status().isOk());
		clientToken("app-a", "secret-a").andExpect(status().isOk()).andExpect(jsonPath("$.scope").value("read"));
		admin(GET, "/oauth/client/app-a", null).andExpect(jsonPath("$.clientSecret").value("N/A"));
		admin(GET, "/oauth/client", null).andExpect(jsonPath("$[*].clientId", hasItem("app-b")));
		// ids takes a comma-separated list and answers only those clients.
		admin(GET, "/oauth/client?ids=app-a,app-b", null).andExpect(
				jsonPath("$[*].clientId", containsInAnyOrder("app-a", "app-b")));
		admin(GET, "/oauth/client/provider", null).andExpect(jsonPath("$.name").value(provider()));
	}

	@Test
	void clientRulesChangeSecretsAndRefuseDuplicatesAndEmptyIds() throws Exception {
		admin(POST, "/oauth/client", client("app-c", "first", 600)).andExpect(status().isOk());
		admin(POST, "/oauth/client", client("app-c", "first", 600)).andExpect(status().isConflict());
		admin(POST, "/oauth/client", client("", "first", 600)).andExpect(status().isBadRequest());
		admin(PUT, "/oauth/client/app-c", client("app-c", "second", 600)).andExpect(status().isOk());
		// A client with an old secret fails client authentication with 401, whereas a user with an
		// old password gets 400.
		clientToken("app-c", "first").andExpect(status().isUnauthorized());
		clientToken("app-c", "second").andExpect(status().isOk());
		admin(DELETE, "/oauth/client/app-c", null).andExpect(status().isOk());
		admin(GET, "/oauth/client/app-c", null).andExpect(status().isNotFound());
	}

	@Test
	void clientSearchMatchesIdNameAndCreationDates() throws Exception {
		admin(POST, "/oauth/client", client("finder", "pw", 600)).andExpect(status().isOk());
		// Taken after the client is created, so now minus 60000 ms falls before its creation time.
		long now = System.currentTimeMillis();
		admin(POST, "/oauth/client/search", Map.of("clientId", "find")).andExpect(jsonPath("$[*].clientId", hasItem("finder")));
		// "of finder" is part of the name "Name of finder", and createdFrom a minute earlier still
		// includes it.
		admin(POST, "/oauth/client/search", Map.of("clientName", "of finder", "createdFrom", now - 60000)).andExpect(
				jsonPath("$[*].clientId", hasItem("finder")));
		// createdTo a minute before creation excludes the only matching client, so nothing is
		// found.
		admin(POST, "/oauth/client/search", Map.of("clientId", "finder", "createdTo", now - 60000)).andExpect(
				jsonPath("$", hasSize(0)));
	}

	@Test
	void userChangesRevokeTokensButANameChangeDoesNot() throws Exception {
		admin(POST, "/oauth/user", user("eve", "pw")).andExpect(status().isOk());
		// Both the access and the refresh token are kept, because the refresh token is tried after
		// the password change.
		Map<String, Object> tokens = tokenJson("admin", "admin_secret", "grant_type", "password", "username", "eve",
				"password", "pw");
		String token = (String) tokens.get("access_token");
		// A name-only change, with the password kept as "N/A", leaves the issued token working.
		admin(PUT, "/oauth/user/eve", user("eve", "N/A", "name", "Evelyn")).andExpect(status().isOk());
		call(GET, "/user", token, null).andExpect(status().isOk());
		// A password change revokes the access token with 401 and the refresh token with 400
		// invalid grant.
		admin(PUT, "/oauth/user/eve", user("eve", "new-pw")).andExpect(status().isOk());
		call(GET, "/user", token, null).andExpect(status().isUnauthorized());
		token("admin", "admin_secret", "grant_type", "refresh_token", "refresh_token", (String) tokens.get("refresh_token"))
				.andExpect(status().isBadRequest());

		token = passwordToken("eve", "new-pw");
		// Disabling the user revokes its token, just as a password change does.
		admin(PUT, "/oauth/user/eve", user("eve", "N/A", "enabled", false)).andExpect(status().isOk());
		call(GET, "/user", token, null).andExpect(status().isUnauthorized());

		// Enables eve again, keeping new-pw, so a fresh token can be issued before the delete.
		admin(PUT, "/oauth/user/eve", user("eve", "N/A")).andExpect(status().isOk());
		token = passwordToken("eve", "new-pw");
		admin(DELETE, "/oauth/user/eve", null).andExpect(status().isOk());
		call(GET, "/user", token, null).andExpect(status().isUnauthorized());
	}

	@Test
	void clientChangesRevokeOrShortenTokens() throws Exception {
		admin(POST, "/oauth/client", client("app-d", "pw", 3000)).andExpect(status().isOk());
		String token = (String) tokenJson("app-d", "pw", "grant_type", "client_credentials").get("access_token");
		// Lowering the validity from 3000 to 600 seconds, with the secret kept as "N/A", shortens
		// the token already issued.
		admin(PUT, "/oauth/client/app-d", client("app-d", "N/A", 600)).andExpect(status().isOk());
		long shortened = expiresIn(token);
		// Raising the validity to 5000 must not lengthen it again: exp stays below now + 601
		// seconds.
		admin(PUT, "/oauth/client/app-d", client("app-d", "N/A", 5000)).andExpect(status().isOk());
		mvc.perform(post("/oauth/check_token").header("Authorization", basic("admin", "admin_secret")).param("token", token))
				.andExpect(jsonPath("$.exp", lessThan((int) (System.currentTimeMillis() / 1000 + 601))));
		// 590 to 600 leaves room for the seconds that pass between the update and the check.
		assertThat(shortened).isBetween(590L, 600L);

		// A new secret revokes the client's tokens; deleting the client does the same for the
		// token issued afterwards.
		admin(PUT, "/oauth/client/app-d", client("app-d", "pw2", 5000)).andExpect(status().isOk());
		call(GET, "/user", token, null).andExpect(status().isUnauthorized());
		token = accessToken("app-d", "pw2", "grant_type", "client_credentials");
		admin(DELETE, "/oauth/client/app-d", null).andExpect(status().isOk());
		call(GET, "/user", token, null).andExpect(status().isUnauthorized());

		Map<String, Object> serverDefault = new HashMap<>(client("app-e", "pw", 600));
		// Without accessTokenValiditySeconds the client gets the server's default validity.
		serverDefault.remove("accessTokenValiditySeconds");
		admin(POST, "/oauth/client", serverDefault).andExpect(status().isOk());
		token = accessToken("app-e", "pw", "grant_type", "client_credentials");
		serverDefault.put("name", "Renamed");
		// Renaming, setting 600 seconds and going back to the default leaves the token valid, so
		// none of these updates revoke it.
		admin(PUT, "/oauth/client/app-e", serverDefault).andExpect(status().isOk());
		admin(PUT, "/oauth/client/app-e", client("app-e", "N/A", 600)).andExpect(status().isOk());
		admin(PUT, "/oauth/client/app-e", serverDefault).andExpect(status().isOk());
		call(GET, "/user", token, null).andExpect(status().isOk());
	}

	/**
	 * Asks /oauth/check_token as the admin client for exp, in epoch seconds, and subtracts the
	 * current time in seconds. For example, exp 1000600 at a current time of 1000000 seconds gives
	 * 600.
	 */
	long expiresIn(String token) throws Exception {
		String body = mvc.perform(post("/oauth/check_token").header("Authorization", basic("admin", "admin_secret"))
				.param("token", token)).andReturn().getResponse().getContentAsString();
		return ((Number) JSON.readValue(body, Map.class).get("exp")).longValue() - System.currentTimeMillis() / 1000;
	}
}
