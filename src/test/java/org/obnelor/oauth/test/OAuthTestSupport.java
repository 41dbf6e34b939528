/*
 * Base for the integration tests, holding a shared ObjectMapper and the auto-configured MockMvc.
 * Every token helper funnels into one POST to the token endpoint with the client's id and secret
 * in a Basic header. The higher helpers parse that response body and pick out access_token, and
 * the shorter ones fix the admin client and grant type. call sends any other request with an
 * optional Bearer token and JSON body.
 */
package org.obnelor.oauth.test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Requests as a user of the server makes them: client credentials in a Basic header, tokens as
 * Bearer headers, JSON bodies.
 */
@AutoConfigureMockMvc
public abstract class OAuthTestSupport {

	protected static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	protected MockMvc mvc;

	protected static String basic(String client, String secret) {
		// Id and secret are joined with a colon, UTF-8 encoded and Base64 encoded; for example,
		// client admin and secret s give "Basic " followed by the Base64 of "admin:s".
		return "Basic " + Base64.getEncoder().encodeToString((client + ":" + secret).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * POST /oauth/token with the given name and value pairs.
	 */
	protected ResultActions token(String client, String secret, String... params) throws Exception {
		MockHttpServletRequestBuilder request = post("/oauth/token").header("Authorization", basic(client, secret));
		// params alternate name and value, so grant_type, password, username, user become two
		// request parameters; an odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request);
	}

	protected Map<String, Object> tokenJson(String client, String secret, String... params) throws Exception {
		String body = token(client, secret, params).andReturn().getResponse().getContentAsString();
		// Parsed whatever the status; an error body without access_token makes accessToken return
		// null.
		return JSON.readValue(body, Map.class);
	}

	protected String accessToken(String client, String secret, String... params) throws Exception {
		return (String) tokenJson(client, secret, params).get("access_token");
	}

	protected String passwordToken(String username, String password) throws Exception {
		return accessToken("admin", "admin_secret", "grant_type", "password", "username", username, "password", password);
	}

	protected String adminToken() throws Exception {
		return accessToken("admin", "admin_secret", "grant_type", "client_credentials");
	}

	protected ResultActions call(HttpMethod method, String path, String token, Object body) throws Exception {
		// URI.create keeps any query string in the path, so it reaches the request as parameters.
		MockHttpServletRequestBuilder request = request(method, URI.create(path));
		// A null token sends no Authorization header, which is how the tests make anonymous calls.
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		// A null body sends neither a content type nor content.
		if (body != null) {
			request.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
		}
		return mvc.perform(request);
	}
}
