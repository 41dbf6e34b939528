/*
 * Provides the default user controller under /oauth/user. It maps entities to UserDetailsDto and
 * adds search and provider-details endpoints to the inherited ones. It is registered only when no
 * other AbstractUserController bean exists, so an application can replace it with its own
 * subclass.
 */
package org.obnelor.oauth.controllers;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.obnelor.core.auth.dto.ProviderDetailsDto;
import org.obnelor.core.auth.dto.UserSearchRequest;
import org.obnelor.core.auth.user.OLOauthUserDetails;
import org.obnelor.oauth.dto.UserDetailsDto;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/oauth/user", produces = APPLICATION_JSON_VALUE)
@ConditionalOnMissingBean(AbstractUserController.class)
public class DefaultUserController extends AbstractUserController<UserDetailsDto> {

	@Override
	protected UserDetailsDto build(OLOauthUserDetails userDetails) {
		// The mapping behind every inherited user read endpoint, so changing it changes all user
		// responses.
		return UserDetailsDto.build(userDetails);
	}

	@ApiOperation(value = "Search users", nickname = "users-search")
	@PostMapping(value = {"/search"})
	public List<UserDetailsDto> find(@Valid @RequestBody UserSearchRequest request) {
		return userService.find(request).stream().map(this::build).collect(Collectors.toList());
	}

	@ApiOperation(value = "Get user provider details", nickname = "user-provider-details")
	@GetMapping(value = {"/provider"})
	public ProviderDetailsDto getProviderDetails() {
		return userService.getProvider();
	}
}
