/*
 * Carries a live host session beside the in-memory user fields.
 */
package org.obnelor.core.auth.user;

import org.obnelor.core.Session;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A user logged in through the legacy host, kept with its session.
 */
public class OLSessionOauthUserDetails extends InMemoryOauthUserDetails {

	private transient Session session;

	public OLSessionOauthUserDetails() {
	}

	public OLSessionOauthUserDetails(OLOauthUserDetails user) {
		super(user);
		// The copy shares the same Session object rather than opening a new one.
		if (user instanceof OLSessionOauthUserDetails) {
			session = ((OLSessionOauthUserDetails) user).getSession();
		}
	}

	@JsonIgnore
	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
