/*
 * Defines the REST endpoints shared by all OAuth client controllers, while a subclass supplies the
 * request path and the mapping from stored entity to DTO through build. Each endpoint delegates to
 * the injected client service: writes pass the validated request body straight through, and reads
 * fetch entities and convert each one with build. Path ids are checked by @ValidCharacters and
 * bodies by @Valid before the service is reached. A failed single lookup becomes a
 * ClientNotFoundException.
 */
package org.obnelor.oauth.controllers;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.obnelor.core.auth.client.OLOauthClientDetails;
import org.obnelor.core.auth.client.OauthClientDescriptor;
import org.obnelor.core.auth.client.OauthClientService;
import org.obnelor.core.auth.dto.ClientSelfRegisterDto;
import org.obnelor.core.validation.annotation.ValidCharacters;
import org.obnelor.oauth.dto.ClientDetailsDto;
import org.obnelor.oauth.exception.ClientNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "auth-client-api", description = "Auth client API")
@Validated
public abstract class AbstractClientController<D extends ClientDetailsDto> {

	/**
	 * Typed with a wildcard so any client service implementation can be injected, and results are
	 * handled as the common OLOauthClientDetails base type.
	 */
	protected OauthClientService<? extends OLOauthClientDetails> clientService;

	@Autowired
	public void setClientService(OauthClientService<? extends OLOauthClientDetails> clientService) {
		this.clientService = clientService;
	}

	@ApiOperation(value = "Add client", nickname = "client-add")
	@PostMapping
	public void add(@Valid @RequestBody D clientDetails) {
		clientService.create(clientDetails);
	}

	/**
	 * The .+ pattern keeps dots inside the path variable, so an id such as my.app reaches the
	 * method whole.
	 */
	@ApiOperation(value = "Get client", nickname = "client-get")
	@GetMapping(value = {"/{client_id:.+}"})
	public D get(@ValidCharacters @PathVariable(value = "client_id") String clientId) {
		OLOauthClientDetails client = clientService.getByClientId(clientId);
		// The service returns null for an unknown id, and this check turns that into
		// ClientNotFoundException instead of passing null to build.
		if (client == null) {
			throw ClientNotFoundException.builder().message("Client not found by given id").build();
		}
		return build(client);
	}

	@ApiOperation(value = "Get clients", nickname = "client-get-list")
	@GetMapping
	public List<D> get(@RequestParam(value = "ids", required = false) List<String> ids) {
		// With no ids parameter the list binds as null and every client is returned; with ids=a,b
		// only the clients the service finds for a and b are returned.
		if (ids != null) {
			return clientService.findAll(ids).stream().map(this::build).collect(Collectors.toList());
		}
		return clientService.getAll().stream().map(this::build).collect(Collectors.toList());
	}

	@ApiOperation(value = "Update client", nickname = "client-update")
	@PutMapping(value = {"/{client_id:.+}"})
	public void update(@ValidCharacters @PathVariable(value = "client_id") String clientId,
			@Valid @RequestBody D clientDetails) {
		clientService.update(clientId, clientDetails);
	}

	@ApiOperation(value = "Delete client", nickname = "client-delete")
	@DeleteMapping("/{client_id:.+}")
	public void delete(@ValidCharacters @PathVariable(value = "client_id") String clientId) {
		// The client is looked up first because the service deletes by entity rather than by id.
		clientService.delete(clientService.getByClientId(clientId));
	}

	@ApiOperation(value = "Self register client", nickname = "self-register")
	@PostMapping("/register")
	public OauthClientDescriptor selfRegister(@Valid @RequestBody ClientSelfRegisterDto clientSelfRegisterDto) {
		// The service's self-registration result is wrapped in an OauthClientDescriptor rather
		// than passed to build, so this endpoint does not return the subclass DTO.
		return OauthClientDescriptor.build(clientService.selfRegister(clientSelfRegisterDto));
	}

	/**
	 * Maps one stored client to the subclass's DTO type and is used by every read endpoint.
	 */
	protected abstract D build(OLOauthClientDetails clientDetails);
}
