/*
 * Holds the fields shared by the user types, and as a mapped superclass puts them into each entity
 * subclass's table. The four account flags start true, so a new user passes Spring's account
 * checks until a flag is cleared; initial starts false. Roles and additional information are
 * copied on the way in.
 */
package org.obnelor.core.auth.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Common fields of the users; the authorities are made from the roles.
 */
@MappedSuperclass
@Getter
@Setter
public abstract class AbstractOLOauthUserDetails implements OLOauthUserDetails {

	/**
	 * The unique, non-null column makes the database refuse two users with the same username.
	 */
	@Column(unique = true, nullable = false)
	private String username;
	private String password;
	private String name;
	@ElementCollection(fetch = FetchType.EAGER)
	private List<String> roles = new ArrayList<>();
	private boolean accountNonExpired = true;
	private boolean accountNonLocked = true;
	private boolean credentialsNonExpired = true;
	private boolean enabled = true;
	private boolean initial;
	@Lob
	private HashMap<String, Object> additionalInformation = new HashMap<>();

	protected AbstractOLOauthUserDetails() {
	}

	/**
	 * Copies the lists and the map into new mutable ones.
	 */
	protected AbstractOLOauthUserDetails(OLOauthUserDetails user) {
		// A null source leaves the field defaults, including the four flags at true.
		if (user == null) {
			return;
		}
		username = user.getUsername();
		password = user.getPassword();
		name = user.getName();
		setRoles(user.getRoles());
		accountNonExpired = user.isAccountNonExpired();
		accountNonLocked = user.isAccountNonLocked();
		credentialsNonExpired = user.isCredentialsNonExpired();
		enabled = user.isEnabled();
		initial = user.isInitial();
		setAdditionalInformation(user.getAdditionalInformation());
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		// Each role string becomes an authority unchanged, with no prefix added, and a new list is
		// built on each call.
		return roles.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
	}

	public void setRoles(List<String> roles) {
		this.roles = roles == null ? new ArrayList<>() : new ArrayList<>(roles);
	}

	@Override
	public Map<String, Object> getAdditionalInformation() {
		// Returns the live map, so changes made by the caller go straight into the user.
		return additionalInformation;
	}

	public void setAdditionalInformation(Map<String, ?> additionalInformation) {
		this.additionalInformation = additionalInformation == null ? new HashMap<>() : new HashMap<>(additionalInformation);
	}
}
