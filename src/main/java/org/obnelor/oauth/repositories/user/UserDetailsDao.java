/*
 * Spring Data repository for JdbcOauthUserDetails entities, whose id is a String. It also supports
 * specification queries.
 */
package org.obnelor.oauth.repositories.user;

import org.obnelor.core.auth.user.JdbcOauthUserDetails;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public interface UserDetailsDao
        extends CrudRepository<JdbcOauthUserDetails, String>, JpaSpecificationExecutor<JdbcOauthUserDetails> {

    /**
     * Runs in its own read-only transaction, suspending any caller transaction. It returns null
     * when no user has that username.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    JdbcOauthUserDetails findOneByUsername(String username);
}
