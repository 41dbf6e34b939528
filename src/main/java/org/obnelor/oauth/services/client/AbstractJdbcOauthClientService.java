/*
 * JPA-backed client service that stores client details through a Spring Data repository. Create
 * and self-registration encode the secret and convert the input to the entity type. Create also
 * rejects a duplicate client id, sets the trusted flag, saves, and then notifies the listeners.
 * Search builds a criteria specification from the optional filters in a ClientSearchRequest.
 */
package org.obnelor.oauth.services.client;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.criteria.Predicate;

import org.obnelor.core.auth.client.AbstractOLOauthClientDetails;
import org.obnelor.core.auth.client.JdbcOauthClientDetails;
import org.obnelor.core.auth.client.OLOauthClientDetails;
import org.obnelor.core.auth.dto.ClientSearchRequest;
import org.obnelor.core.auth.dto.ClientSelfRegisterDto;
import org.obnelor.core.utils.StringUtil;
import org.obnelor.oauth.exception.ClientAlreadyExistsException;
import org.obnelor.oauth.exception.ClientSelfRegisterDisabledException;
import org.obnelor.oauth.models.properties.ClientSelfRegistrationProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractJdbcOauthClientService<R extends JdbcOauthClientDetails>
        extends AbstractOauthClientService<R> {


    /**
     * Format pattern for a contains match: with "ab" it gives "%ab%", because each "%%" becomes a
     * literal percent sign.
     */
    private static final String LIKE = "%%%s%%";

    @Autowired
    protected JpaRepository<R, String> clientDetailsDao;

    /**
     * Optional executor used only by find. When no such bean exists, find returns an empty list.
     */
    @Autowired(required = false)
    protected JpaSpecificationExecutor<R> executor;

    @Override
    public List<R> findAll(List<String> ids) {
        // The id lookup runs only when the repository also supports specifications; otherwise the
        // result is an empty list.
        if (clientDetailsDao instanceof JpaSpecificationExecutor) {
            return ((JpaSpecificationExecutor<R>) clientDetailsDao)
                    .findAll((root, criteriaQuery, criteriaBuilder) -> root.get("clientId").in(ids));
        }
        return Collections.emptyList();
    }

    @Transactional
    @Override
    public R create(OLOauthClientDetails client) {
        // A client with a decoded (plain) secret set is refused, so that value is never saved.
        if (client instanceof AbstractOLOauthClientDetails) {
            if (((AbstractOLOauthClientDetails) client).hasDecodedClientSecret()) {
                throw new RuntimeException("Unable to save client with decoded secret");
            }
        }
        // Steps run inside out. The secret is encoded in place on the given object, then converted
        // to R. requireSingle throws ClientAlreadyExistsException if the client id is taken, trust
        // sets the trusted flag, and the result is saved.
        R result = clientDetailsDao.save(trust(requireSingle(convert(encodeClientSecret(client)))));
        // Listeners are told only after a successful save, and they receive the saved entity.
        listeners.forEach(listener -> listener.add(result));
        return result;
    }

    @Transactional
    @Override
    public R update(String id, OLOauthClientDetails client) {
        return super.update(id, client);
    }

    @Override
    protected R map(R to, OLOauthClientDetails from) {
        return super.map(to, from);
    }

    @Override
    public List<R> getAll() {
        return new ArrayList<>(clientDetailsDao.findAll());
    }


    @Transactional
    @Override
    public void delete(OLOauthClientDetails client) {
        // A client that is not of the service's entity type causes an IllegalArgumentException
        // before anything is deleted.
        clientDetailsDao.delete(requireCorrectInstance(client));
        listeners.forEach(listener -> listener.delete(client));
    }

    @Transactional
    @Override
    public R selfRegister(ClientSelfRegisterDto clientSelfRegisterDto) {
        // Self-registration must be switched on in the properties; otherwise it fails before any
        // lookup.
        if (!olOauthProperties.isEnableClientSelfRegister()) {
            throw ClientSelfRegisterDisabledException.builder().message("Client registration is disabled").build();
        }
        String email = clientSelfRegisterDto.getEmail();
        // The email is the uniqueness key for self-registration; the email is also stored in the
        // additional information below.
        if (this.getByEmail(email) != null) {
            throw ClientAlreadyExistsException.builder()
                    .message(MessageFormat.format("Client with email {0} already exists", email)).build();
        }
        // Both the id and the secret are fresh random UUID strings, so the caller does not choose
        // either one.
        String clientId = UUID.randomUUID().toString();
        String clientSecret = UUID.randomUUID().toString();
        ClientSelfRegistrationProperties clientSelfRegistrationDefaults = olOauthProperties.getClientSelfRegistrationDefaults();

        Map<String, Object> additionalInformation = new HashMap<>();
        additionalInformation.put("email", email);

        // Passing null asks the subclass for an empty entity, which is then filled from the DTO
        // and the self-registration defaults.
        R client = instantiate(null);
        client.setName(clientSelfRegisterDto.getName());
        client.setClientId(clientId);
        client.setClientSecret(clientSecret);
        client.setAuthorizedGrantTypes(clientSelfRegistrationDefaults.getAuthorizedGrantTypes());
        client.setAccessTokenValiditySeconds(clientSelfRegistrationDefaults.getAccessTokenValidity());
        client.setRefreshTokenValiditySeconds(clientSelfRegistrationDefaults.getRefreshTokenValidity());
        client.setScope(clientSelfRegistrationDefaults.getScope());
        client.setAdditionalInformation(additionalInformation);

        // create replaces the secret with its encoded form and saves. The plain secret is then set
        // as the decoded secret so the caller can return it once. create rejects a client whose
        // decoded secret is already set, so this must come after it.
        create(client);
        client.setDecodedClientSecret(clientSecret);

        return client;
    }

    @Override
    public List<R> find(ClientSearchRequest request) {
        if (executor == null) {
            return Collections.emptyList();
        }
        return executor.findAll((r, q, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // Case-insensitive contains match: both the column and the input are upper-cased, so
            // "ab" matches a client id "XABY".
            if (!StringUtil.isEmpty(request.getClientId())) {
                predicates.add(cb.like(cb.upper(r.get("clientId")), String.format(LIKE, request.getClientId().toUpperCase())));
            }
            if (!StringUtil.isEmpty(request.getClientName())) {
                predicates.add(cb.like(cb.upper(r.get("name")), String.format(LIKE, request.getClientName().toUpperCase())));

            }
            // Both date bounds are inclusive, and either one may be left out.
            if (request.getCreatedFrom() != null) {
                predicates.add(cb.greaterThanOrEqualTo(r.get("createdAt"), request.getCreatedFrom()));
            }
            if (request.getCreatedTo() != null) {
                predicates.add(cb.lessThanOrEqualTo(r.get("createdAt"), request.getCreatedTo()));
            }
            // Returning null means no restriction, so a request with no filters returns every
            // client.
            if (predicates.isEmpty()) {
                return null;
            }
            return cb.and(predicates.toArray(new Predicate[predicates.size()]));
        });
    }
}
