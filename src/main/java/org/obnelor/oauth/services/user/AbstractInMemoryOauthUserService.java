/*
 * Keeps users in a HashMap keyed by username and provides storage, listing and searching on top of
 * AbstractOauthUserService. Creation and update first go through the base class's password
 * encoding, conversion and duplicate checks, and only then is the entry written. silentSave is the
 * write path the inherited update relies on. Read methods pass the stored entries through the
 * subclass's instantiate.
 */
package org.obnelor.oauth.services.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obnelor.core.auth.dto.UserSearchRequest;
import org.obnelor.core.auth.user.InMemoryOauthUserDetails;
import org.obnelor.core.auth.user.OLOauthUserDetails;

public abstract class AbstractInMemoryOauthUserService<R extends InMemoryOauthUserDetails> extends
		AbstractOauthUserService<R> {

	protected Map<String, R> users = new HashMap<>();

	@SuppressWarnings("unchecked")
	@Override
	public R getByUsername(String username) {
		// An unknown username gives null; where a user is required, the base class's
		// requireNotNull turns that into UserNotFoundException.
		if (!users.containsKey(username)) {
			return null;
		}
		return instantiate(users.get(username));
	}

	@Override
	public R create(OLOauthUserDetails oauthUser) {
		// The password is encoded before convert and requireSingle run, so a duplicate username
		// fails after encoding but before anything is stored or announced.
		R result = requireSingle(convert(encodePassword(oauthUser)));
		users.put(oauthUser.getUsername(), result);
		listeners.forEach(l -> l.add(oauthUser));
		return result;
	}

	/**
	 * A rename stores the user under the new name, so the entry under the old one goes.
	 */
	@Override
	public R update(String userName, OLOauthUserDetails oauthUser) {
		R result = super.update(userName, oauthUser);
		// Example: update("bob", user named "rob") saves under "rob" through silentSave and then
		// drops "bob"; if the name is unchanged, the single entry stays.
		if (!userName.equals(result.getUsername())) {
			users.remove(userName);
		}
		return result;
	}

	@Override
	protected R silentSave(R user) {
		users.put(user.getUsername(), user);
		return user;
	}

	@Override
	public void delete(OLOauthUserDetails oauthUser) {
		// Removing an unknown username does nothing and notifies no listener.
		if(users.containsKey(oauthUser.getUsername())) {
			users.remove(oauthUser.getUsername());
			listeners.forEach(l -> l.delete(oauthUser));
		}
	}

	@Override
	public List<R> getAll() {
		return users.values().stream().map(this::instantiate).collect(Collectors.toList());
	}
	
	public List<R> find(String value){
		return users
				.values()
				.stream()
				.filter(u -> {
					boolean result = true;
					
					// An empty value matches every user. Otherwise a user is kept only when the
					// value appears, ignoring case, in the username, in the name and in at least
					// one authority.
					if(StringUtils.isEmpty(value))
						return result;
					
					if(!u.getUsername().toLowerCase().contains(value.toLowerCase()))
						result = false;
					
					if(!u.getName().toLowerCase().contains(value.toLowerCase())) {
						result = false;
					}
					
					if(u.getAuthorities().stream().filter(a -> a.getAuthority().toLowerCase().contains(value.toLowerCase())).findFirst().isPresent() == false) {
						result = false;
					}
					
					return result;
				})
				.collect(Collectors.toList());
	}
	
	@Override
	public List<R> find(UserSearchRequest request) {
		
		// A null request yields an empty list; a request with every field unset matches all users.
		if(request == null)
			return Collections.emptyList();
		
		return users
				.values()
				.stream()
				.filter(u -> {
					boolean match = true;
					if(StringUtils.isNotBlank(request.getUserName())) {
						match &= StringUtils.containsIgnoreCase(u.getUsername(), request.getUserName());
					}
					if(StringUtils.isNotBlank(request.getName())) {
						match &= StringUtils.containsIgnoreCase(u.getName(), request.getName());
					}
					// Users whose authority collection is null are not filtered by authority.
					if(StringUtils.isNotBlank(request.getAuthority()) && u.getAuthorities() != null) {
						match &= u.getAuthorities().stream().anyMatch(a -> StringUtils.containsIgnoreCase(a.getAuthority(), request.getAuthority()));
					}
					if(request.getExpired() != null) {
						// request flags are negated against the "non" getters of the user
						match &= u.isAccountNonExpired() == !request.getExpired();
					}
					if(request.getEnabled() != null) {
						match &= u.isEnabled() == request.getEnabled();
					}
					if(request.getExpiredCredentials() != null) {
						match &= u.isCredentialsNonExpired() == !request.getExpiredCredentials();
					}
					if(request.getLocked() != null) {
						match &= u.isAccountNonLocked() == !request.getLocked();
					}
					return match;
				})
				.collect(Collectors.toList());
	}

}
