/*
 * Carries a client over the management API as plain lists. Because it implements
 * OLOauthClientDetails, it can be handed to the client services, whose methods take that
 * interface. build copies a stored client with the secret masked. The Set getters rebuild
 * LinkedHashSets from the lists on every call, so duplicates in a request collapse and edits to a
 * returned set are lost.
 */
package org.obnelor.oauth.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.obnelor.core.auth.client.OLOauthClientDetails;
import org.obnelor.oauth.utils.ConvertUtil;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * A client as /oauth/client reads and writes it. The secret is shown as "N/A", which an update
 * reads as "keep the stored one".
 */
@Getter
@Setter
@NoArgsConstructor
public class ClientDetailsDto implements OLOauthClientDetails {

	public static final String HIDDEN = "N/A";

	@NotBlank
	private String clientId;
	private String clientSecret;
	private String name;
	private List<String> resourceIds = new ArrayList<>();
	private List<String> scope = new ArrayList<>();
	private List<String> authorizedGrantTypes = new ArrayList<>();
	private List<String> registeredRedirectUri = new ArrayList<>();
	private List<String> authorities = new ArrayList<>();
	private Integer accessTokenValiditySeconds;
	private Integer refreshTokenValiditySeconds;
	private Map<String, Object> additionalInformation = new HashMap<>();
	private Date createdAt;

	/**
	 * The real secret is never copied: clientSecret is set to HIDDEN, so right after build
	 * isSecretRequired is true even for a client that has no secret.
	 */
	public static ClientDetailsDto build(OLOauthClientDetails client) {
		ClientDetailsDto dto = new ClientDetailsDto();
		dto.setClientId(client.getClientId());
		dto.setClientSecret(HIDDEN);
		dto.setName(client.getName());
		dto.setResourceIds(ConvertUtil.list(client.getResourceIds()));
		dto.setScope(ConvertUtil.list(client.getScope()));
		dto.setAuthorizedGrantTypes(ConvertUtil.list(client.getAuthorizedGrantTypes()));
		dto.setRegisteredRedirectUri(ConvertUtil.list(client.getRegisteredRedirectUri()));
		dto.setAuthorities(ConvertUtil.list(client.getAuthorities()));
		dto.setAccessTokenValiditySeconds(client.getAccessTokenValiditySeconds());
		dto.setRefreshTokenValiditySeconds(client.getRefreshTokenValiditySeconds());
		// Lombok's plain setter stores the reference, so the DTO shares the client's map instead
		// of copying it.
		dto.setAdditionalInformation(client.getAdditionalInformation());
		dto.setCreatedAt(client.getCreatedAt());
		return dto;
	}

	/**
	 * For example, scope [read, read, write] yields [read, write], and a null list yields an empty
	 * set.
	 */
	private static Set<String> set(List<String> values) {
		return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
	}

	@Override
	public Set<String> getResourceIds() {
		return set(resourceIds);
	}

	@Override
	public Set<String> getScope() {
		return set(scope);
	}

	@Override
	public Set<String> getAuthorizedGrantTypes() {
		return set(authorizedGrantTypes);
	}

	@Override
	public Set<String> getRegisteredRedirectUri() {
		return set(registeredRedirectUri);
	}

	@Override
	public Collection<GrantedAuthority> getAuthorities() {
		// Authority names from the request become SimpleGrantedAuthority objects; a null list
		// gives an empty list.
		return authorities == null ? new ArrayList<>()
				: authorities.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
	}

	@Override
	public boolean isSecretRequired() {
		// A request with no secret leaves clientSecret null, so this returns false for it.
		return clientSecret != null;
	}

	@Override
	public boolean isScoped() {
		return scope != null && !scope.isEmpty();
	}

	@Override
	public boolean isAutoApprove(String scope) {
		// Always false: a DTO never marks any scope for auto-approval, whatever the stored
		// client's trusted flag holds.
		return false;
	}
}
