/*
 * Holds the user details bound from configuration under the ol.oauth2.in-memory-users prefix.
 */
package org.obnelor.oauth.models.properties;

import java.util.ArrayList;
import java.util.List;

import org.obnelor.core.auth.user.InMemoryOauthUserDetails;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("ol.oauth2.in-memory-users")
public class InMemoryUserProperties {

	/**
	 * Starts as an empty mutable ArrayList, so OLOauthProperties can append its demo user to it.
	 */
	private List<InMemoryOauthUserDetails> users = new ArrayList<>();

	public List<InMemoryOauthUserDetails> getUsers() {
		return users;
	}

	public void setUsers(List<InMemoryOauthUserDetails> users) {
		this.users = users;
	}

	public InMemoryUserProperties(){

	}

	/**
	 * Keeps the given list as it is, with no copy and no null check.
	 */
	public InMemoryUserProperties(List<InMemoryOauthUserDetails> users) {
		this.users = users;
	}
}
