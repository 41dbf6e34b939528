package org.obnelor.core.auth.client;

import java.util.List;

import org.obnelor.core.auth.dto.ClientSearchRequest;
import org.obnelor.core.auth.dto.ClientSelfRegisterDto;
import org.obnelor.core.auth.dto.ProviderDetailsDto;
import org.obnelor.core.exceptions.NotImplementedException;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;

/**
 * A store of OAuth2 clients.
 */
public interface OauthClientService<R extends OLOauthClientDetails> {

	R create(OLOauthClientDetails client);

	R update(String clientId, OLOauthClientDetails client);

	void delete(OLOauthClientDetails client);

	R getByClientId(String clientId);

	R getByEmail(String email);

	List<R> getAll();

	List<R> findAll(List<String> ids);

	List<R> find(ClientSearchRequest request);

	ProviderDetailsDto getProvider();

	void initClientDetailsServiceConfigurer(ClientDetailsServiceConfigurer clients) throws Exception;

	/**
	 * Only stores that keep clients for good can register them.
	 */
	default R selfRegister(ClientSelfRegisterDto clientSelfRegisterDto) {
		throw new NotImplementedException();
	}

	/**
	 * Runs on logout, before the client's token is removed.
	 */
	default void preRevokeActions(String clientId) {
	}
}
