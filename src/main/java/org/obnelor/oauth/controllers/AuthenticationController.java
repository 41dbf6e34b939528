/*
 * Exposes the caller's current OAuth2 authentication and a logout endpoint. Both read the
 * authentication from the Spring security context of the request thread.
 */
package org.obnelor.oauth.controllers;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import io.vertx.core.json.JsonObject;

import java.security.Principal;

import org.obnelor.core.auth.OauthService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/user", produces = APPLICATION_JSON_VALUE)
public class AuthenticationController {

	@Autowired
	private OauthService oauthService;

	/**
	 * Returns the whole OAuth2Authentication, which implements Principal, serialized as JSON.
	 */
	@GetMapping
	public Principal getPrincipal() {
		return getOauth2Authentication();
	}

	@PostMapping("/logout")
	public Object logout() {
		oauthService.logout(getOauth2Authentication());
		// After the service logout returns, responds with the pretty-printed JSON string
		// {"success": true}.
		return new JsonObject().put("success", true).encodePrettily();
	}

	private OAuth2Authentication getOauth2Authentication() {
		// The cast requires the request to be authenticated with OAuth2, and any other
		// Authentication type throws ClassCastException.
		return (OAuth2Authentication)SecurityContextHolder.getContext().getAuthentication();
	}
}
