package org.obnelor.stubs;

import java.util.Map;

import org.obnelor.core.Session;
import org.obnelor.core.modules.login.Login;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a session with the legacy host, for the example's session profile and the tests.
 * Its Login module checks the accounts it is given and refuses others; the session is connected
 * from a good login until disconnected.
 */
public class SessionStandIn implements Session, Login {

	private static final Logger log = LoggerFactory.getLogger(SessionStandIn.class);

	private final Map<String, String> accounts;
	private boolean connected;

	public SessionStandIn(Map<String, String> accounts) {
		this.accounts = accounts;
	}

	@Override
	public <M> M getModule(Class<M> moduleClass) {
		if (!moduleClass.isInstance(this)) {
			throw new IllegalArgumentException("No module " + moduleClass.getName());
		}
		return moduleClass.cast(this);
	}

	@Override
	public void login(String user, String password) {
		log.info("Host login for user '{}'", user);
		if (password == null || !password.equals(accounts.get(user))) {
			throw new IllegalStateException(String.format("Host refused the login of '%s'", user));
		}
		connected = true;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void disconnect() {
		log.info("Host session disconnected");
		connected = false;
	}
}
