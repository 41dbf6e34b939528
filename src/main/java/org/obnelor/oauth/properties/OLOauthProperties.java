/*
 * Binds settings under the ol.oauth2 prefix: which user and client sources to use, their in-memory
 * lists, paths to ignore, scopes, the role prefix and client self-registration defaults. After
 * binding, init runs once, guarded by the initialized flag. When initDefaults is true, it appends
 * one demo user and one demo client to the in-memory lists, which therefore must be mutable. The
 * demo user's authority is built from rolePrefix, so the prefix value at init time is the one
 * stored. getAccessExpression turns defaultScopes into a scope-check expression string.
 */
package org.obnelor.oauth.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.obnelor.core.auth.client.OauthClientDescriptor;
import org.obnelor.core.auth.user.InMemoryOauthUserDetails;
import org.obnelor.oauth.models.enums.OauthClientsProviders;
import org.obnelor.oauth.models.enums.OauthUsersProviders;
import org.obnelor.oauth.models.properties.ClientSelfRegistrationProperties;
import org.obnelor.oauth.models.properties.InMemoryClientProperties;
import org.obnelor.oauth.models.properties.InMemoryUserProperties;
import org.obnelor.oauth.models.properties.LdapProperties;
import org.obnelor.oauth.models.properties.OLSessionProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "ol.oauth2")
public class OLOauthProperties {
	/**
	 * Both sources default to IN_MEMORY, which isReadOnly reports as read-only.
	 */
	private OauthUsersProviders usersProvider = OauthUsersProviders.IN_MEMORY;
	private OauthClientsProviders clientsProvider = OauthClientsProviders.IN_MEMORY;

	private InMemoryClientProperties inMemoryClients = new InMemoryClientProperties();
	private InMemoryUserProperties inMemoryUsers = new InMemoryUserProperties();
	private LdapProperties ldapProperties;
	private OLSessionProperties olSessionProperties;

	/**
	 * The copy into a new ArrayList makes the list mutable, so entries can be added later.
	 */
	private List<String> ignoring = new ArrayList<>(Arrays.asList("index.html", "/swagger/**", "/management/**", "/info"));
	private boolean initDefaults = true;
	private boolean storeInMemoryUsers = true;
	private boolean storeInMemoryClients = true;
	private boolean enableClientSelfRegister = false;
	private String rolePrefix = "";

	public ClientSelfRegistrationProperties clientSelfRegistrationDefaults = new ClientSelfRegistrationProperties();

	/**
	 * Guards init so the defaults are appended only once per instance; setInitialized can replace
	 * this flag.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);

	private List<String> trustedScopes = new ArrayList<>(Arrays.asList("ol-admin-full-access"));
	/**
	 * Read by getAccessExpression; trustedScopes above starts with the same single entry but is a
	 * separate list.
	 */
	public List<String> defaultScopes = new ArrayList<>(Arrays.asList("ol-admin-full-access"));

	public InMemoryClientProperties getInMemoryClients() {
		return inMemoryClients;
	}

	public InMemoryUserProperties getInMemoryUsers() {
		return inMemoryUsers;
	}

	@PostConstruct
	public void init() {
		// A second call returns here, so the demo user and client are not appended twice.
		if (initialized.get()) return;
		initialized.set(true);
		initDefaultUsers();
		initDefaultClients();
	}

	/**
	 * Does nothing when initDefaults is false; otherwise appends one demo client with two grant
	 * types, both validities 60000 and scope test. addAll throws if the bound client list is
	 * fixed-size.
	 */
	private void initDefaultClients() {
		if (!initDefaults) return;
		// The scope is copied into a new ArrayList so the demo client's scope list is mutable.
		inMemoryClients.getClients().addAll(Collections.singletonList(
				OauthClientDescriptor.builder()
						.clientId("client_id")
						.clientSecret("client_secret")
						.authorizedGrantTypes(Arrays.asList("client_credentials", "password"))
						.accessTokenValiditySeconds(60 * 1000)
						.refreshTokenValiditySeconds(60 * 1000)
						.scope(new ArrayList<>(Collections.singletonList("test")))
						.name("test")
						.build()
		));
	}

	/**
	 * Does nothing when initDefaults is false; otherwise appends one enabled, unlocked, unexpired
	 * demo user with role APP and authority rolePrefix + APP; for example, a rolePrefix of ROLE_
	 * gives ROLE_APP.
	 */
	private void initDefaultUsers() {
		if (!initDefaults) return;
		inMemoryUsers.getUsers().addAll(Collections.singletonList(
				InMemoryOauthUserDetails.builder().username("user")
				                        .password("password")
					.roles(Collections.singletonList("APP"))
					                          .accountNonExpired(true)
				                        .accountNonLocked(true)
				                        .credentialsNonExpired(true)
				                        .enabled(true)
				                        .additionalInformation(new HashMap<String, String>() {{
					                        // Double-brace initialisation creates an anonymous
					                        // HashMap subclass that holds a reference to this
					                        // OLOauthProperties instance.
					                        put("name", "Test User");
				                        }})
                        .authoritiesFromProperties(new ArrayList<>(Collections.singletonList(rolePrefix + "APP")))
				                        .build()));
	}

	/**
	 * Wraps each default scope in single quotes unless it is already quoted, then joins them with
	 * commas. For example, scopes a and 'b' give #oauth2.hasAnyScope('a','b'), and an empty list
	 * gives #oauth2.hasAnyScope().
	 */
	public String getAccessExpression() {
		return String.format("#oauth2.hasAnyScope(%s)", StringUtils.join(
				defaultScopes.stream()
				             .map(scope -> StringUtils.wrapIfMissing(scope,
						             "'"))
				             .toArray(),
				","));
	}

	public OauthUsersProviders getUsersProvider() {
		return usersProvider;
	}

	public OauthClientsProviders getClientsProvider() {
		return clientsProvider;
	}

	public LdapProperties getLdapProperties() {
		return ldapProperties;
	}

	public OLSessionProperties getOlSessionProperties() {
		return olSessionProperties;
	}

	public List<String> getIgnoring() {
		return ignoring;
	}

	public boolean isInitDefaults() {
		return initDefaults;
	}

	public boolean isStoreInMemoryUsers() {
		return storeInMemoryUsers;
	}

	public boolean isStoreInMemoryClients() {
		return storeInMemoryClients;
	}

	public boolean isEnableClientSelfRegister() {
		return enableClientSelfRegister;
	}

	public String getRolePrefix() {
		return rolePrefix;
	}

	public ClientSelfRegistrationProperties getClientSelfRegistrationDefaults() {
		return clientSelfRegistrationDefaults;
	}

	public AtomicBoolean getInitialized() {
		return initialized;
	}

	public List<String> getTrustedScopes() {
		return trustedScopes;
	}

	public List<String> getDefaultScopes() {
		return defaultScopes;
	}

	public void setUsersProvider(OauthUsersProviders usersProvider) {
		this.usersProvider = usersProvider;
	}

	public void setClientsProvider(OauthClientsProviders clientsProvider) {
		this.clientsProvider = clientsProvider;
	}

	public void setInMemoryClients(InMemoryClientProperties inMemoryClients) {
		this.inMemoryClients = inMemoryClients;
	}

	public void setInMemoryUsers(InMemoryUserProperties inMemoryUsers) {
		this.inMemoryUsers = inMemoryUsers;
	}

	public void setLdapProperties(LdapProperties ldapProperties) {
		this.ldapProperties = ldapProperties;
	}

	public void setOlSessionProperties(OLSessionProperties olSessionProperties) {
		this.olSessionProperties = olSessionProperties;
	}

	public void setIgnoring(List<String> ignoring) {
		this.ignoring = ignoring;
	}

	public void setInitDefaults(boolean initDefaults) {
		this.initDefaults = initDefaults;
	}

	public void setStoreInMemoryUsers(boolean storeInMemoryUsers) {
		this.storeInMemoryUsers = storeInMemoryUsers;
	}

	public void setStoreInMemoryClients(boolean storeInMemoryClients) {
		this.storeInMemoryClients = storeInMemoryClients;
	}

	public void setEnableClientSelfRegister(boolean enableClientSelfRegister) {
		this.enableClientSelfRegister = enableClientSelfRegister;
	}

	public void setRolePrefix(String rolePrefix) {
		this.rolePrefix = rolePrefix;
	}

	public void setClientSelfRegistrationDefaults(ClientSelfRegistrationProperties clientSelfRegistrationDefaults) {
		this.clientSelfRegistrationDefaults = clientSelfRegistrationDefaults;
	}

	/**
	 * Replacing the flag swaps the once-only guard that init checks, so a false flag lets init
	 * append the defaults again.
	 */
	public void setInitialized(AtomicBoolean initialized) {
		this.initialized = initialized;
	}

	public void setTrustedScopes(List<String> trustedScopes) {
		this.trustedScopes = trustedScopes;
	}

	public void setDefaultScopes(List<String> defaultScopes) {
		this.defaultScopes = defaultScopes;
	}
}
