/*
 * Provides the default client controller under /oauth/client. It maps entities to ClientDetailsDto
 * and adds search and provider-details endpoints to the inherited ones. It is registered only when
 * no other AbstractClientController bean exists, so an application can replace it by supplying its
 * own subclass.
 */
package org.obnelor.oauth.controllers;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.obnelor.core.auth.client.OLOauthClientDetails;
import org.obnelor.core.auth.dto.ClientSearchRequest;
import org.obnelor.core.auth.dto.ProviderDetailsDto;
import org.obnelor.oauth.dto.ClientDetailsDto;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/oauth/client", produces = APPLICATION_JSON_VALUE)
@ConditionalOnMissingBean(AbstractClientController.class)
public class DefaultClientController extends AbstractClientController<ClientDetailsDto> {

	@Override
	protected ClientDetailsDto build(OLOauthClientDetails clientDetails) {
		// This is the mapping behind every inherited read endpoint, so changing it changes all
		// client responses.
		return ClientDetailsDto.build(clientDetails);
	}

	@ApiOperation(value = "Search clients", nickname = "clients-search")
	@PostMapping(value = {"/search"})
	public List<ClientDetailsDto> find(@Valid @RequestBody ClientSearchRequest request) {
		return clientService.find(request).stream().map(this::build).collect(Collectors.toList());
	}

	@ApiOperation(value = "Get clients provider details", nickname = "clients-provider-details")
	@GetMapping(value = {"/provider"})
	public ProviderDetailsDto getProviderDetails() {
		return clientService.getProvider();
	}
}
