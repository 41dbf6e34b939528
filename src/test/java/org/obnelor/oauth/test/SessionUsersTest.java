/*
 * Tests the session user provider, where a password grant logs the user into a host Session bean
 * and the user stays stored with that session until logout. The session bean is prototype-scoped,
 * so every lookup makes a new SessionStandIn and records it in SESSIONS. Counting that list shows
 * how many logins ran. The tests check that a repeat grant reuses the session and the token, and
 * that logout disconnects the session and drops the user. They also check that a disconnected
 * session leads to a fresh login, and that a refused login gets 401 and stores nothing.
 */
package org.obnelor.oauth.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obnelor.core.Session;
import org.obnelor.core.auth.user.OLSessionOauthUserDetails;
import org.obnelor.core.auth.user.OauthUserService;
import org.obnelor.stubs.SessionStandIn;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;

/**
 * Users logged in through the legacy host's session (stand-in), kept with it until logout.
 */
@SpringBootTest(properties = { "ol.oauth2.users-provider=OPENLEGACY_SESSION",
		"ol.oauth2.ol-session-properties.session-bean-id=hostSession" })
class SessionUsersTest extends OAuthTestSupport {

	/**
	 * Every session the provider looks up, one per login.
	 */
	static final List<SessionStandIn> SESSIONS = new CopyOnWriteArrayList<>();

	@TestConfiguration
	static class Host {

		/**
		 * Prototype scope hands the provider a new session on each lookup; the bean name matches
		 * session-bean-id in the properties.
		 */
		@Bean
		@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
		Session hostSession() {
			// Each session accepts only the two username and password pairs listed here.
			SessionStandIn session = new SessionStandIn(Map.of("dave", "daves-password", "erin", "erins-password"));
			SESSIONS.add(session);
			return session;
		}
	}

	@Autowired
	OauthUserService<OLSessionOauthUserDetails> users;

	@BeforeEach
	void forgetSessions() {
		// SESSIONS is static, so it is emptied before each test so that it counts only that test's
		// logins.
		SESSIONS.clear();
	}

	String grant(String username, String password) throws Exception {
		return accessToken("client_id", "client_secret", "grant_type", "password", "username", username, "password",
				password);
	}

	@Test
	void loginRunsOnceAndLogoutDisconnectsAndForgetsTheUser() throws Exception {
		String token = grant("dave", "daves-password");
		// A second grant with the same credentials returns the same token instead of logging in
		// again.
		assertThat(grant("dave", "daves-password")).isEqualTo(token);
		token("client_id", "client_secret", "grant_type", "password", "username", "dave", "password", "wrong")
				.andExpect(status().isBadRequest());
		// One session after three grants: the repeat reused it and the wrong password opened none.
		assertThat(SESSIONS).hasSize(1);
		SessionStandIn session = SESSIONS.get(0);
		assertThat(session.isConnected()).isTrue();

		call(GET, "/user", token, null).andExpect(jsonPath("$.principal.username").value("dave"));
		call(GET, "/api/session", token, null).andExpect(content().string("true"));
		// The management list shows the user while the session lives.
		call(GET, "/oauth/user", adminToken(), null).andExpect(jsonPath("$[*].username", hasItem("dave")));

		call(POST, "/user/logout", token, null).andExpect(jsonPath("$.success").value(true));
		// Logout disconnects the host session and removes the user from the store.
		assertThat(session.isConnected()).isFalse();
		call(GET, "/oauth/user", adminToken(), null).andExpect(jsonPath("$[*].username", not(hasItem("dave"))));
		grant("dave", "daves-password");
		// Logging in again after logout looks up a second session.
		assertThat(SESSIONS).hasSize(2);
	}

	@Test
	void disconnectedUserLogsInAgainAndRefusedLoginGetsNoToken() throws Exception {
		grant("erin", "erins-password");
		// Disconnecting the stored session directly makes the next grant log in afresh with a new
		// session.
		users.getByUsername("erin").getSession().disconnect();
		grant("erin", "erins-password");
		assertThat(SESSIONS).hasSize(2);
		assertThat(users.getByUsername("erin").getSession().isConnected()).isTrue();

		token("client_id", "client_secret", "grant_type", "password", "username", "frank", "password", "pw")
				.andExpect(status().isUnauthorized());
		assertThat(users.getByUsername("frank")).isNull();
	}
}
