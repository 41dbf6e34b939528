/*
 * Spring Data JPA repository for JdbcOauthClientDetails entities, whose id is a String. It also
 * supports specification queries.
 */
package org.obnelor.oauth.repositories.client;

import org.obnelor.core.auth.client.JdbcOauthClientDetails;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public interface ClientDetailsDao
        extends JpaRepository<JdbcOauthClientDetails, String>, JpaSpecificationExecutor<JdbcOauthClientDetails> {
    /**
     * REQUIRES_NEW runs this read in its own read-only transaction, which suspends any caller
     * transaction. It returns null when no client has the id.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    JdbcOauthClientDetails findOneByClientId(String clientId);
}
