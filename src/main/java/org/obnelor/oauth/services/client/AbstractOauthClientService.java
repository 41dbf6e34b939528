/*
 * Shared base for OAuth client services, and also the Spring ClientDetailsService that loads
 * clients by id. Once at start-up, init copies the configured in-memory clients into the store as
 * trusted clients, unless a client with the same id already exists. Create and update share
 * helpers that convert input to the subclass entity type R, check the client id is unique, and
 * encode or keep the secret. Subclasses provide saving and instantiation. The initialized flag
 * makes trust leave clients untouched until init has finished. Registered listeners are told after
 * each update.
 */
package org.obnelor.oauth.services.client;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.obnelor.core.auth.client.AbstractOLOauthClientDetails;
import org.obnelor.core.auth.client.ClientServiceListener;
import org.obnelor.core.auth.client.InMemoryOauthClientDetails;
import org.obnelor.core.auth.client.OLOauthClientDetails;
import org.obnelor.core.auth.client.OauthClientDescriptor;
import org.obnelor.core.auth.client.OauthClientService;
import org.obnelor.core.auth.dto.ProviderDetailsDto;
import org.obnelor.core.auth.utils.Oauth2ContextUtility;
import org.obnelor.core.exceptions.NotImplementedException;
import org.obnelor.core.utils.StringUtil;
import org.obnelor.oauth.exception.ClientAlreadyExistsException;
import org.obnelor.oauth.exception.ClientNotFoundException;
import org.obnelor.oauth.models.properties.InMemoryClientProperties;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.obnelor.utils.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.ClientRegistrationException;

public abstract class AbstractOauthClientService<R extends OLOauthClientDetails> implements OauthClientService<R>,
        ClientDetailsService {

    private static final Logger log = LoggerFactory.getLogger(AbstractOauthClientService.class);

    @Autowired
    protected PasswordEncoder passwordEncoder;

    @Autowired(required = false)
    protected OLOauthProperties olOauthProperties;

    @Autowired(required = false)
    protected Oauth2ContextUtility contextUtility;

    /**
     * Defaults to an empty list; it is replaced only when listener beans exist for the optional
     * setter.
     */
    protected List<ClientServiceListener> listeners = new ArrayList<>();

    /**
     * Cached entity class read from the generic superclass; it stays null while that cannot be
     * resolved.
     */
    private Class<?> clientInstanceClass;
    private boolean initialized;

    @PostConstruct
    public void init() {
        // Makes init run at most once, even if it is called again after the container's call.
        if (initialized)
            return;
        try {
            // With no properties, or in-memory clients turned off, init stops here, but the
            // finally block still marks it as initialized.
            if (olOauthProperties == null || !olOauthProperties.isStoreInMemoryClients()) {
                return;
            }
            InMemoryClientProperties properties = olOauthProperties.getInMemoryClients();
            for (OauthClientDescriptor client : properties.getClients()) {
                // Clients whose id is already stored are skipped, so a restart does not recreate
                // or overwrite them.
                if (this.getByClientId(client.getClientId()) != null)
                    continue;

                InMemoryOauthClientDetails details = new InMemoryOauthClientDetails();
                BeanUtils.copyProperties(client, details);
                // The secret is set explicitly on top of the property copy. create encodes it
                // later.
                details.setClientSecret(client.getClientSecret());
                // trust leaves this flag alone while init runs, because initialized is still
                // false, so configured clients stay trusted.
                details.setTrusted(true);
                try {
                    this.create(details);
                } catch (ClientAlreadyExistsException e) {
                    // A duplicate found by create is only logged, so the remaining configured
                    // clients are still processed.
                    log.info(e.getMessage());
                }
            }
        } finally {
            // In a finally block, so initialization counts as done even after an early return or
            // an exception. From then on trust applies the scope rule.
            this.initialized = true;
        }
    }

    @Override
    public void initClientDetailsServiceConfigurer(ClientDetailsServiceConfigurer clients) throws Exception {
        // Registers this service as the client source for the OAuth2 configuration.
        clients.withClientDetails(this);
    }

    @Override
    public R update(String id, OLOauthClientDetails oauthClient) {
        // The client must already exist under the given id; otherwise ClientNotFoundException is
        // thrown.
        R current = requireNotNull(getByClientId(id));
        R update = convert(oauthClient, id);
        // Uniqueness is checked only when the id changes, because an unchanged id would match the
        // client being updated.
        if (!current.getClientId().equals(update.getClientId())) {
            requireSingle(update);
        }
        // A secret counts as unchanged if it equals the stored hash or matches it. So if the
        // caller sends back the stored hash or the correct plain secret, the stored hash is kept;
        // any other value is encoded as a new secret.
        if (isClientSecretChanged(update.getClientSecret(), current.getClientSecret())) {
            encodeClientSecret(update);
        } else {
            setClientSecret(update, current.getClientSecret());
        }
        R result = silentSave(update);
        // Listeners receive the stored state from before the update and the converted input, not
        // the saved result.
        listeners.forEach(listener -> listener.update(current, update));
        return result;
    }

    public R addScopes(String clientId, String... scopes) {
        R client = requireNotNull(getByClientId(clientId));
        for (String currentScope : scopes) {
            // Adds to the fetched client's own scope set, so that set must be mutable. Duplicate
            // scopes are handled by the set. The update that follows keeps the secret, because the
            // secret sent is the stored one.
            client.getScope().add(currentScope);
        }
        return update(clientId, client);
    }

    @Override
    public ClientDetails loadClientByClientId(String clientId) throws ClientRegistrationException {
        try {
            // Both not-found and lookup errors become ClientRegistrationException, which is what
            // ClientDetailsService callers expect.
            return requireNotNull(getByClientId(clientId));
        } catch (Exception e) {
            throw new ClientRegistrationException(e.getMessage(), e);
        }
    }

    protected OLOauthClientDetails encodeClientSecret(OLOauthClientDetails clientDetails) {
        // Encodes whatever secret is currently set and changes the given object, so the caller's
        // instance now holds the hash.
        setClientSecret(clientDetails, passwordEncoder.encode(clientDetails.getClientSecret()));
        return clientDetails;
    }

    protected boolean isClientSecretChanged(String raw, String encoded) {
        // A value is changed only if it neither equals the stored value nor matches it through the
        // encoder.
        return !raw.equals(encoded) && !passwordEncoder.matches(raw, encoded);
    }

    protected R requireNotNull(R val) {
        if (val != null) return val;
        throw ClientNotFoundException.builder().message("Client not found by given id").build();
    }

    protected R requireSingle(R client) {
        // Throws if any stored client already has this client id.
        if (getByClientId(client.getClientId()) == null) {
            return client;
        }
        throw ClientAlreadyExistsException.builder().message(String.format("Client with %s id already exists", client.getClientId())).build();
    }

    private boolean isCorrectInstance(OLOauthClientDetails client) {
        // Returns false whenever the entity class cannot be resolved, so convert then falls back
        // to a lookup or to instantiate.
        return getUserInstanceClass() != null && getUserInstanceClass().isInstance(client);
    }

    protected Class<?> getUserInstanceClass() {
        if (this.clientInstanceClass == null) {
            try {
                // Resolves only when the runtime class directly extends this hierarchy with a
                // concrete class argument. Otherwise the cast fails, the field stays null, and
                // resolution is tried again on the next call.
                this.clientInstanceClass = (Class<?>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            } catch (Exception e) {
                // type argument not resolvable, class stays unknown
            }
        }
        return clientInstanceClass;
    }

    protected R requireCorrectInstance(OLOauthClientDetails client) {
        if (isCorrectInstance(client)) {
            return (R) client;
        }
        throw new IllegalArgumentException("Invalid client details instance");
    }

    protected R convert(OLOauthClientDetails client) {
        return convert(client, null);
    }

    protected R convert(OLOauthClientDetails client, String id) {
        // There are three cases: an instance of R is returned unchanged; input for a stored client
        // is mapped onto that stored entity; anything else becomes a new entity built by the
        // subclass.
        if (isCorrectInstance(client)) {
            return (R) client;
        }
        // During an update the lookup uses the old id, so a renamed client is still found.
        R existing = getByClientId(id == null ? client.getClientId() : id);
        if (existing != null) {
            return map(existing, client);
        }
        return instantiate(client);
    }

    @SuppressWarnings("unchecked")
    private void setClientSecret(OLOauthClientDetails client, String clientSecret) {
        // Uses the direct setter when it is available and otherwise sets the clientSecret property
        // through ClassUtils.
        if (client instanceof AbstractOLOauthClientDetails) {
            ((AbstractOLOauthClientDetails) client).setClientSecret(clientSecret);
        } else {
            ClassUtils.setValue(client, "clientSecret", clientSecret);
        }

    }

    protected abstract R silentSave(R client);

    protected abstract R instantiate(OLOauthClientDetails client);

    protected R map(R to, OLOauthClientDetails from) {
        if (to instanceof AbstractOLOauthClientDetails) {
            AbstractOLOauthClientDetails ol = (AbstractOLOauthClientDetails) to;
            ol.setClientId(from.getClientId());
            ol.setAccessTokenValiditySeconds(from.getAccessTokenValiditySeconds());
            ol.setRefreshTokenValiditySeconds(from.getRefreshTokenValiditySeconds());
            ol.setAdditionalInformation(from.getAdditionalInformation());
            ol.setAuthorities(from.getAuthorities());
            ol.setName(from.getName());
            ol.setAuthorizedGrantTypes(from.getAuthorizedGrantTypes());
            ol.setRegisteredRedirectUri(from.getRegisteredRedirectUri());
            ol.setResourceIds(from.getResourceIds());
            ol.setScope(from.getScope());
            // An empty secret or "N/A", in any letter case, leaves the target's secret unchanged,
            // so a placeholder sent by a caller does not overwrite it.
            if (!StringUtil.isEmpty(from.getClientSecret())) {
                if (!from.getClientSecret().equalsIgnoreCase("N/A")) {
                    ol.setClientSecret(from.getClientSecret());
                }
            }
            return to;
        }
        // Only targets of type AbstractOLOauthClientDetails are supported.
        throw new NotImplementedException();
    }

    @Autowired(required = false)
    public void setListeners(List<ClientServiceListener> listeners) {
        this.listeners = listeners;
    }

    protected R trust(R client){
        // Before init has finished, clients keep whatever trusted flag they already have.
        if(!initialized)
            return client;

        // A client is trusted if the current context shares at least one scope with the trusted
        // scopes. For example, context {read, admin} and trusted {admin} give true. The flag is
        // not touched if any of the needed collaborators is missing.
        if(client instanceof AbstractOLOauthClientDetails && contextUtility != null && olOauthProperties != null) {
            Set<String> contextScopes = contextUtility.getScope();
            AbstractOLOauthClientDetails ol = (AbstractOLOauthClientDetails) client;
            ol.setTrusted(!CollectionUtils.intersection(contextScopes, olOauthProperties.getTrustedScopes()).isEmpty());
        }
        return client;
    }

    @Override
    public ProviderDetailsDto getProvider() {
        // Returns null when no properties are present or no clients provider is configured.
        if(olOauthProperties != null && olOauthProperties.getClientsProvider() != null){
            return ProviderDetailsDto.builder()
                    .readOnly(olOauthProperties.getClientsProvider().isReadOnly())
                    .name(olOauthProperties.getClientsProvider().name())
                    .build();
        }
        return null;
    }
}
