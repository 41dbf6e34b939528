package org.obnelor.stubs;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Stand-in for an Active Directory server, for the example's ad profile and the tests: an
 * in-memory UnboundID directory on this machine's loopback address that, like Active Directory,
 * takes user@domain as a bind name (found by userPrincipalName) and holds user entries with
 * userPrincipalName and displayname.
 */
public class ActiveDirectoryStandIn {

	private final String domain;
	private final DN base;
	private final InMemoryDirectoryServer server;

	public ActiveDirectoryStandIn(String domain, int port) throws LDAPException {
		this.domain = domain;
		this.base = new DN("dc=" + String.join(",dc=", domain.split("\\.")));
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		config.setSchema(null);
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				SimpleBindRequest bind = request.getRequest();
				if (bind.getBindDN().contains("@")) {
					request.setRequest(new SimpleBindRequest(dnOf(bind.getBindDN()), bind.getPassword().getValue()));
				}
			}
		});
		server = new InMemoryDirectoryServer(config);
		server.add(new Entry(base, new Attribute("objectClass", "top", "domain"),
				new Attribute("dc", base.getRDN().getAttributeValues()[0])));
	}

	/**
	 * The entry holding the user principal name; a name nobody holds gets a DN that does not exist,
	 * so the bind is refused.
	 */
	private DN dnOf(String userPrincipalName) throws LDAPException {
		Entry entry = server.searchForEntry(base.toString(), SearchScope.SUB,
				Filter.createEqualityFilter("userPrincipalName", userPrincipalName));
		return entry != null ? entry.getParsedDN() : new DN(new RDN("cn", userPrincipalName), base);
	}

	public void addUser(String name, String password, String displayName) throws LDAPException {
		server.add(new Entry(new DN(new RDN("cn", name), base),
				new Attribute("objectClass", "top", "person", "user"),
				new Attribute("cn", name),
				new Attribute("sAMAccountName", name),
				new Attribute("userPrincipalName", name + "@" + domain),
				new Attribute("displayname", displayName),
				new Attribute("userPassword", password)));
	}

	public void start() throws LDAPException {
		server.startListening();
	}

	public void shutDown() {
		server.shutDown(true);
	}
}
