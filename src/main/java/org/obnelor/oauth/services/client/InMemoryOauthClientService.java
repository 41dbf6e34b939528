/*
 * Keeps OAuth client records in a HashMap keyed by client id and answers lookups, searches,
 * creation and deletion from it. getByClientId, getAll and findAll return new
 * InMemoryOauthClientDetails built by instantiate, while find and getByEmail return the stored
 * objects themselves. create and delete notify every registered listener, but silentSave writes to
 * the map without any notification. The map is a plain HashMap, and getClientsMap exposes the same
 * instance these methods change.
 */
package org.obnelor.oauth.services.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.obnelor.core.auth.client.InMemoryOauthClientDetails;
import org.obnelor.core.auth.client.OLOauthClientDetails;
import org.obnelor.core.auth.dto.ClientSearchRequest;
import org.obnelor.core.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.provider.NoSuchClientException;

public class InMemoryOauthClientService extends AbstractOauthClientService<InMemoryOauthClientDetails> {

	private static final Logger log = LoggerFactory.getLogger(InMemoryOauthClientService.class);

	private Map<String, InMemoryOauthClientDetails> clientsMap = new HashMap<>();

	@Override
	public InMemoryOauthClientDetails getByClientId(String clientId) throws NoSuchClientException {
		// An unknown id yields null here, even though the signature declares
		// NoSuchClientException.
		if (!clientsMap.containsKey(clientId)) {
			return null;
		}
		return instantiate(clientsMap.get(clientId));
	}

	@Override
	public InMemoryOauthClientDetails getByEmail(String email) {
		// Scans every client; the first whose additional information holds an email equal to the
		// argument wins, and among duplicate emails the winner follows HashMap iteration order.
		return clientsMap.values().stream().filter(client -> {
			return client.getAdditionalInformation().get("email") != null
					&& client.getAdditionalInformation().get("email").equals(email);
		}).findFirst().orElse(null);
	}

	@Override
	public InMemoryOauthClientDetails create(OLOauthClientDetails oauthClient) {
		// The secret is encoded first, then the result passes through convert, requireSingle and
		// trust in that order, before anything is stored.
		InMemoryOauthClientDetails result = trust(requireSingle(convert(encodeClientSecret(oauthClient))));
		// The entry is keyed by the argument's client id, and listeners receive the argument
		// rather than the stored result.
		clientsMap.put(oauthClient.getClientId(), result);
		listeners.forEach(listener -> listener.add(oauthClient));
		return result;
	}

	@Override
	public void delete(OLOauthClientDetails oauthClient) {
		// Deleting an id that is not stored does nothing and notifies no listener.
		if (clientsMap.containsKey(oauthClient.getClientId())) {
			clientsMap.remove(oauthClient.getClientId());
			listeners.forEach(listener -> listener.delete(oauthClient));
		}
	}

	@Override
	public List<InMemoryOauthClientDetails> getAll() {
		return clientsMap.values().stream().map(c -> instantiate(c)).collect(Collectors.toList());
	}

	@Override
	protected InMemoryOauthClientDetails silentSave(InMemoryOauthClientDetails client) {
		clientsMap.put(client.getClientId(), client);
		return client;
	}

	@Override
	public List<InMemoryOauthClientDetails> findAll(List<String> ids) {
		List<InMemoryOauthClientDetails> result = new ArrayList<>();
		// Ids missing from the map are skipped, so the result can be shorter than ids; a repeated
		// id appears once per occurrence.
		ids.forEach(id -> {
			if (clientsMap.containsKey(id)) {
				result.add(instantiate(clientsMap.get(id)));
			}
		});
		return result;
	}

	@Override
	protected InMemoryOauthClientDetails instantiate(OLOauthClientDetails client) {
		return new InMemoryOauthClientDetails(client);
	}

	@Override
	public List<InMemoryOauthClientDetails> find(ClientSearchRequest request) {
		return clientsMap.values().stream().filter(c -> {
			boolean result = true;
			// Each criterion applies only when it is set, and the id and name tests are
			// case-sensitive substring checks. Date bounds are inclusive: a client created exactly
			// at createdFrom passes, because only a strictly earlier time fails.
			if (!StringUtil.isEmpty(request.getClientId()) && !c.getClientId().contains(request.getClientId())) {
				result = false;
			}
			if (!StringUtil.isEmpty(request.getClientName()) && !c.getName().contains(request.getClientName())) {
				result = false;
			}
			if (request.getCreatedFrom() != null && c.getCreatedAt().getTime() < request.getCreatedFrom().getTime()) {
				result = false;
			}
			if (request.getCreatedTo() != null && c.getCreatedAt().getTime() > request.getCreatedTo().getTime()) {
				result = false;
			}
			return result;
		}).collect(Collectors.toList());
	}

	public Map<String, InMemoryOauthClientDetails> getClientsMap() {
		return clientsMap;
	}

	public void setClientsMap(Map<String, InMemoryOauthClientDetails> clientsMap) {
		this.clientsMap = clientsMap;
	}

}
