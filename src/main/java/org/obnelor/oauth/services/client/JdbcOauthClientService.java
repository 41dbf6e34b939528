/*
 * Stores OAuth clients through the DAO held in the inherited clientDetailsDao field, which is cast
 * to ClientDetailsDao on every use.
 */
package org.obnelor.oauth.services.client;

import org.obnelor.core.auth.client.JdbcOauthClientDetails;
import org.obnelor.core.auth.client.OLOauthClientDetails;
import org.obnelor.oauth.repositories.client.ClientDetailsDao;
import org.springframework.transaction.annotation.Transactional;

public class JdbcOauthClientService extends AbstractJdbcOauthClientService<JdbcOauthClientDetails> {

	@Override
	public JdbcOauthClientDetails getByClientId(String clientId) {
		return dao().findOneByClientId(clientId);
	}

	@Override
	public JdbcOauthClientDetails getByEmail(String email) {
		// Loads every client from the DAO and scans them in memory; it returns the first one whose
		// additional information has a matching email, or null.
		return dao().findAll().stream()
				.filter(client -> client.getAdditionalInformation().get("email") != null && client.getAdditionalInformation()
						.get("email").equals(email))
				.findFirst().orElse(null);
	}

	@Override
	@Transactional
	protected JdbcOauthClientDetails silentSave(JdbcOauthClientDetails client) {
		// The save runs inside a Spring transaction and returns the DAO's result.
		return dao().save(client);
	}

	@Override
	protected JdbcOauthClientDetails instantiate(OLOauthClientDetails client) {
		return new JdbcOauthClientDetails(client);
	}

	private ClientDetailsDao dao() {
		return (ClientDetailsDao) clientDetailsDao;
	}

}
