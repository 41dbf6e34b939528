/*
 * Spring Boot configuration for the tests. @EnableAutoConfiguration brings in the library, and
 * @Import registers the two nested beans, since nothing is scanned. Guarded holds methods behind
 * different security annotations. Api exposes each of them, together with the OAuth context and
 * the host session state, as GET endpoints, so the tests can see which tokens pass each check.
 */
package org.obnelor.oauth.test;

import java.util.Map;

import org.obnelor.core.auth.OauthService;
import org.obnelor.core.auth.utils.Oauth2ContextUtility;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.obnelor.oauth.utils.OLOauthSession;
import org.obnelor.oauth.utils.Oauth2ContextUtilityImpl;
import org.springframework.security.access.annotation.Secured;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The application under test: the library joins it as an auto-configuration, nothing is scanned.
 * Its own beans play the application's part.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import({ TestApplication.Guarded.class, TestApplication.Api.class })
public class TestApplication {

	// A separate bean, so Api's calls go through its security proxy; a call inside one object
	// would bypass the annotations.
	@Service
	public static class Guarded {

		@PreAuthorize("hasRole('APP')")
		public String role() {
			return "role";
		}

		@Secured("APP")
		public String secured() {
			return "secured";
		}

		@Secured("ROLE_APP")
		public String securedPrefixed() {
			return "secured";
		}

		/**
		 * Passes only when the token's scopes include ol-admin-full-access.
		 */
		@PreAuthorize("#oauth2.hasScope('ol-admin-full-access')")
		public String scope() {
			return "scope";
		}
	}

	@RestController
	public static class Api {

		@Autowired
		Guarded guarded;
		@Autowired
		Oauth2ContextUtility contextUtility;
		@Autowired
		OLOauthProperties properties;
		@Autowired
		OauthService oauthService;

		@GetMapping("/open/ping")
		public String ping() {
			return "pong";
		}

		@GetMapping("/api/role")
		public String role() {
			return guarded.role();
		}

		@GetMapping("/api/secured")
		public String secured() {
			return guarded.secured();
		}

		@GetMapping("/api/secured-prefixed")
		public String securedPrefixed() {
			return guarded.securedPrefixed();
		}

		@GetMapping("/api/scope")
		public String scope() {
			return guarded.scope();
		}

		@GetMapping("/api/context")
		public Map<String, Object> context() {
			// Cast to the implementation to reach its getters; any other Oauth2ContextUtility bean
			// would fail here with ClassCastException.
			Oauth2ContextUtilityImpl context = (Oauth2ContextUtilityImpl) contextUtility;
			// String.valueOf turns a null username, as a client-only token would give, into
			// "null", since Map.of rejects null values.
			return Map.of("clientId", context.getClientId(), "username", String.valueOf(context.getUsername()), "scope",
					context.getScope(), "authorities", context.getAuthorities());
		}

		@GetMapping("/api/session")
		public boolean session() {
			// True while the session built from the properties and the OAuth service reports
			// itself connected.
			return OLOauthSession.getSession(properties, oauthService).isConnected();
		}
	}
}
