/*
 * Registers an AccessDeniedHandler and an AuthenticationEntryPoint that answer with distinctive
 * statuses. It checks that the server uses them in place of its default handlers.
 */
package org.obnelor.oauth.test;

import static org.springframework.http.HttpMethod.GET;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * The application's own handlers replace the defaults.
 */
@SpringBootTest
class ErrorHandlerTest extends OAuthTestSupport {

	@TestConfiguration
	static class Handlers {

		@Bean
		AccessDeniedHandler accessDeniedHandler() {
			// Reached when a request carries a valid token that is not allowed the resource.
			return (request, response, e) -> response.setStatus(HttpStatus.I_AM_A_TEAPOT.value());
		}

		@Bean
		AuthenticationEntryPoint authenticationEntryPoint() {
			return (request, response, e) -> response.setStatus(HttpStatus.PAYMENT_REQUIRED.value());
		}
	}

	@Test
	void applicationHandlersAnswerInsteadOfTheDefaults() throws Exception {
		// No token at all goes to the entry point, so the answer is 402.
		call(GET, "/oauth/user", null, null).andExpect(status().isPaymentRequired());
		String testScope = accessToken("client_id", "client_secret", "grant_type", "client_credentials");
		// The test-scope client's token authenticates but lacks the admin scope, so access is
		// denied and answered with 418.
		call(GET, "/oauth/user", testScope, null).andExpect(status().isIAmATeapot());
	}
}
