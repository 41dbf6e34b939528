package org.obnelor.core;

/**
 * A session with the legacy host. The application hands it in as a bean.
 */
public interface Session {

	<M> M getModule(Class<M> moduleClass);

	boolean isConnected();

	void disconnect();
}
