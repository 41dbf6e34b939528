package org.obnelor.core.modules.login;

/**
 * The login module of a legacy host session.
 */
public interface Login {

	/**
	 * Logs the session in, throwing when the host refuses the credentials.
	 */
	void login(String user, String password);
}
