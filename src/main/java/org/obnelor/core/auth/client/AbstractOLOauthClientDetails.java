/*
 * Holds the fields shared by the in-memory and JPA client types, and as a mapped superclass puts
 * them into each entity subclass's own table. The copy constructor and the hand-written collection
 * setters copy their input, so the object shares no collection with its source, and null becomes
 * empty. Authorities are kept as plain names in authorityNames and rebuilt as
 * SimpleGrantedAuthority objects on each read.
 */
package org.obnelor.core.auth.client;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Common fields of the clients. The set-valued properties take any collection and stay mutable.
 */
@MappedSuperclass
@Getter
@Setter
public abstract class AbstractOLOauthClientDetails implements OLOauthClientDetails {

	/**
	 * The unique, non-null column makes the database refuse a second client with the same
	 * clientId.
	 */
	@Column(unique = true, nullable = false)
	private String clientId;
	private String clientSecret;
	private String name;
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> resourceIds = new LinkedHashSet<>();
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> scope = new LinkedHashSet<>();
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> authorizedGrantTypes = new LinkedHashSet<>();
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> registeredRedirectUri = new LinkedHashSet<>();
	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> authorityNames = new LinkedHashSet<>();
	private Integer accessTokenValiditySeconds;
	private Integer refreshTokenValiditySeconds;
	@Lob
	private HashMap<String, Object> additionalInformation = new HashMap<>();
	/**
	 * Defaults to the moment of construction; the copy constructor keeps this default when the
	 * source has no date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();
	/**
	 * A trusted client's scopes are approved without asking the user.
	 */
	private boolean trusted;
	/**
	 * The plain secret of a client just registered; never stored.
	 */
	@Transient
	private String decodedClientSecret;

	protected AbstractOLOauthClientDetails() {
	}

	/**
	 * A null source leaves the field initializers' defaults in place. trusted cannot be read
	 * through the interface, so it is copied only from another AbstractOLOauthClientDetails, and
	 * decodedClientSecret is never copied.
	 */
	protected AbstractOLOauthClientDetails(OLOauthClientDetails client) {
		if (client == null) {
			return;
		}
		clientId = client.getClientId();
		clientSecret = client.getClientSecret();
		name = client.getName();
		setResourceIds(client.getResourceIds());
		setScope(client.getScope());
		setAuthorizedGrantTypes(client.getAuthorizedGrantTypes());
		setRegisteredRedirectUri(client.getRegisteredRedirectUri());
		// The source's GrantedAuthority objects are reduced to their names here for storage.
		setAuthorities(client.getAuthorities());
		accessTokenValiditySeconds = client.getAccessTokenValiditySeconds();
		refreshTokenValiditySeconds = client.getRefreshTokenValiditySeconds();
		setAdditionalInformation(client.getAdditionalInformation());
		if (client.getCreatedAt() != null) {
			createdAt = client.getCreatedAt();
		}
		if (client instanceof AbstractOLOauthClientDetails) {
			trusted = ((AbstractOLOauthClientDetails) client).isTrusted();
		}
	}

	/**
	 * Copies into a LinkedHashSet, which keeps the source order and drops duplicates: [read,
	 * write, read] becomes [read, write]. Null gives an empty set.
	 */
	private static Set<String> set(Collection<String> values) {
		return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
	}

	public void setResourceIds(Collection<String> resourceIds) {
		this.resourceIds = set(resourceIds);
	}

	public void setScope(Collection<String> scope) {
		this.scope = set(scope);
	}

	public void setAuthorizedGrantTypes(Collection<String> authorizedGrantTypes) {
		this.authorizedGrantTypes = set(authorizedGrantTypes);
	}

	public void setRegisteredRedirectUri(Collection<String> registeredRedirectUri) {
		this.registeredRedirectUri = set(registeredRedirectUri);
	}

	@Override
	public Collection<GrantedAuthority> getAuthorities() {
		// New authority objects are built on each call, so editing the returned list does not
		// change the client.
		return authorityNames.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
	}

	public void setAuthorities(Collection<? extends GrantedAuthority> authorities) {
		this.authorityNames = authorities == null ? new LinkedHashSet<>()
				: authorities.stream().map(GrantedAuthority::getAuthority).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public Map<String, Object> getAdditionalInformation() {
		// Returns the live map, not a copy, so a caller's changes go straight into the client.
		return additionalInformation;
	}

	public void setAdditionalInformation(Map<String, ?> additionalInformation) {
		this.additionalInformation = additionalInformation == null ? new HashMap<>() : new HashMap<>(additionalInformation);
	}

	@Override
	public boolean isSecretRequired() {
		// Any non-null secret counts, including an empty string.
		return clientSecret != null;
	}

	@Override
	public boolean isScoped() {
		return !scope.isEmpty();
	}

	@Override
	public boolean isAutoApprove(String scope) {
		// The scope argument is ignored: trusted approves every scope or none.
		return trusted;
	}

	/**
	 * A freshly loaded or copied client has no plain secret here, since the field is transient and
	 * the copy constructor skips it.
	 */
	public boolean hasDecodedClientSecret() {
		return decodedClientSecret != null;
	}
}
