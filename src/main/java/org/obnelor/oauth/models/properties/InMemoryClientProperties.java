/*
 * Holds the client descriptors bound from configuration under the ol.oauth2.in-memory-clients
 * prefix.
 */
package org.obnelor.oauth.models.properties;

import java.util.ArrayList;
import java.util.List;

import org.obnelor.core.auth.client.OauthClientDescriptor;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("ol.oauth2.in-memory-clients")
public class InMemoryClientProperties {

	/**
	 * Starts as an empty mutable ArrayList, so OLOauthProperties can append its demo client to it.
	 */
	private List<OauthClientDescriptor> clients = new ArrayList<>();

	public List<OauthClientDescriptor> getClients() {
		return clients;
	}

	public void setClients(List<OauthClientDescriptor> clients) {
		this.clients = clients;
	}

	public InMemoryClientProperties(){

	}

	/**
	 * Keeps the given list as it is, with no copy and no null check.
	 */
	public InMemoryClientProperties(List<OauthClientDescriptor> clients) {
		this.clients = clients;
	}
}
