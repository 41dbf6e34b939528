/*
 * Supplies the Session bean as a SessionStandIn built from the host.accounts map. Prototype scope
 * makes each lookup of hostSession build a new instance from a fresh binding of the settings.
 */
package example;

import java.util.Map;

import org.obnelor.core.Session;
import org.obnelor.stubs.SessionStandIn;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;

/**
 * The legacy host's session (stand-in from stubs/), a new one per lookup, checking the accounts
 * under host.accounts.
 */
@Configuration
@Profile("session")
public class SessionProfile {

	@Bean
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public Session hostSession(Environment environment) {
		// When host.accounts is absent, the bind result is empty and the session gets an empty
		// immutable map rather than null.
		return new SessionStandIn(
				Binder.get(environment).bind("host.accounts", Bindable.mapOf(String.class, String.class)).orElse(Map.of()));
	}
}
