package org.obnelor.oauth.test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class TokenEndpointTest {

	@Autowired
	MockMvc mvc;

	@Test
	void passwordGrantForDefaultUserAnswersAnAccessToken() throws Exception {
		mvc.perform(post("/oauth/token").with(r -> {
			r.addHeader("Authorization", "Basic Y2xpZW50X2lkOmNsaWVudF9zZWNyZXQ=");
			return r;
		}).param("grant_type", "password").param("username", "user").param("password", "password"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.access_token").isString());
	}
}
