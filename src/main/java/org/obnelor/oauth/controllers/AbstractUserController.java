/*
 * Defines the REST endpoints shared by all user management controllers, while a subclass supplies
 * the request path and the entity-to-DTO mapping through build. Each endpoint delegates to the
 * injected user service, passing validated bodies in and mapping returned entities out with build.
 * User names in the path are checked by @ValidCharacters, and an unknown name on a single lookup
 * becomes a UserNotFoundException.
 */
package org.obnelor.oauth.controllers;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.obnelor.core.auth.user.OLOauthUserDetails;
import org.obnelor.core.auth.user.OauthUserService;
import org.obnelor.core.validation.annotation.ValidCharacters;
import org.obnelor.oauth.dto.UserDetailsDto;
import org.obnelor.oauth.exception.UserNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Api(tags = "auth-user-api", description = "Auth user API")
@Validated
public abstract class AbstractUserController<D extends UserDetailsDto> {

	/**
	 * The wildcard type lets any user service implementation be injected, and its results are read
	 * through the OLOauthUserDetails base type.
	 */
	protected OauthUserService<? extends OLOauthUserDetails> userService;

	@Autowired
	public void setUserService(OauthUserService<? extends OLOauthUserDetails> userService) {
		this.userService = userService;
	}

	@ApiOperation(value = "Add user", nickname = "user-add")
	@PostMapping
	public void add(@Valid @RequestBody D userDetails) {
		userService.create(userDetails);
	}

	/**
	 * The .+ pattern keeps dots in the user name, so a name such as john.doe is captured whole.
	 */
	@ApiOperation(value = "Get user", nickname = "user-get")
	@GetMapping(value = {"/{user_name:.+}"})
	public D get(@ValidCharacters @PathVariable(value = "user_name") String userName) {
		OLOauthUserDetails user = userService.getByUsername(userName);
		// Turns the service's null for an unknown name into UserNotFoundException so build never
		// receives null.
		if (user == null) {
			throw UserNotFoundException.builder().message("User not found by given name").build();
		}
		return build(user);
	}

	/**
	 * Unlike the client list, this takes no filter and always returns every user mapped through
	 * build.
	 */
	@ApiOperation(value = "Get users", nickname = "user-get-list")
	@GetMapping
	public List<D> get() {
		return userService.getAll().stream().map(this::build).collect(Collectors.toList());
	}

	@ApiOperation(value = "Update user", nickname = "user-update")
	@PutMapping(value = {"/{user_name:.+}"})
	public void update(@ValidCharacters @PathVariable(value = "user_name") String userName, @Valid @RequestBody D userDetails) {
		userService.update(userName, userDetails);
	}

	@ApiOperation(value = "Delete user", nickname = "user-delete")
	@DeleteMapping("/{user_name:.+}")
	public void delete(@ValidCharacters @PathVariable(value = "user_name") String userName) {
		// The user is looked up first because the service deletes by entity, not by name.
		userService.delete(userService.getByUsername(userName));
	}

	/**
	 * Maps one stored user to the subclass's DTO type and is used by each read endpoint.
	 */
	protected abstract D build(OLOauthUserDetails userDetails);
}
