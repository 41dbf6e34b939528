/*
 * Walks the authorization code flow as a browser would, keeping one MockHttpSession across
 * requests so the saved request and the login survive between steps. The sso properties move the
 * login form's action and rename its fields. The test checks that the generated form uses them
 * before it posts to the moved path.
 */
package org.obnelor.oauth.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;

/**
 * /oauth/authorize behind the login form, the code, and the token it buys.
 */
@SpringBootTest(properties = { "ol.oauth2.sso.login-path=/sso/sign-in", "ol.oauth2.sso.user-parameter=login",
		"ol.oauth2.sso.password-parameter=secret" })
class BrowserSignInTest extends OAuthTestSupport {

	static final String AUTHORIZE = "/oauth/authorize?response_type=code&client_id=admin&redirect_uri=http://localhost/callback";

	@Test
	void signInLeadsThroughAuthorizeToACodeThatBuysAToken() throws Exception {
		MockHttpSession browser = new MockHttpSession();
		// Without a login, authorize sends the browser to the login page instead of issuing a
		// code.
		mvc.perform(get(AUTHORIZE).session(browser)).andExpect(redirectedUrl("http://localhost/login"));
		String form = mvc.perform(get("/login").session(browser)).andReturn().getResponse().getContentAsString();
		assertThat(form).contains("action=\"/sso/sign-in\"", "name=\"login\"", "name=\"secret\"");

		// A failed sign-in returns to the form with the error flag; csrf() adds the token that
		// form login requires.
		mvc.perform(post("/sso/sign-in").session(browser).with(csrf()).param("login", "user").param("secret", "wrong"))
				.andExpect(redirectedUrl("/login?error"));
		// A successful sign-in redirects back to the saved authorize request that started the
		// flow.
		mvc.perform(post("/sso/sign-in").session(browser).with(csrf()).param("login", "user").param("secret", "password"))
				.andExpect(redirectedUrl("http://localhost" + AUTHORIZE));
		String location = mvc.perform(get(AUTHORIZE).session(browser))
				.andExpect(redirectedUrlPattern("http://localhost/callback?code=*")).andReturn().getResponse()
				.getRedirectedUrl();
		// The code is everything after "code=" in the callback URL; it is spent at the token
		// endpoint with the same redirect_uri.
		token("admin", "admin_secret", "grant_type", "authorization_code", "code", location.split("code=")[1],
				"redirect_uri", "http://localhost/callback").andExpect(status().isOk());
	}
}
