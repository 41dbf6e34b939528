/*
 * Runs the shared StoreTests against the in-memory user and client stores, which readOnly marks as
 * read-only. Its own test builds anonymous subclasses of both stores, whose stored type cannot be
 * read from their generic superclass. It checks that create still converts and keeps the entry.
 */
package org.obnelor.oauth.test;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.obnelor.oauth.dto.ClientDetailsDto;
import org.obnelor.oauth.dto.UserDetailsDto;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.obnelor.oauth.services.client.InMemoryOauthClientService;
import org.obnelor.oauth.services.user.InMemoryOauthUserService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The store tests on the in-memory stores and token store.
 */
@SpringBootTest
class InMemoryStoreTest extends StoreTests {

	@Autowired
	OLOauthProperties properties;

	@Autowired
	PasswordEncoder passwordEncoder;

	@Override
	protected String provider() {
		return "IN_MEMORY";
	}

	@Override
	protected boolean readOnly() {
		return true;
	}

	/**
	 * An application's own subclass leaves the stored type unresolved; the stores still convert.
	 */
	@Test
	void storesSubclassedWithoutATypeArgumentStillCreate() {
		// The empty braces make an anonymous subclass; because it is built by hand, it gets its
		// properties and encoder through setters instead of injection.
		InMemoryOauthUserService users = new InMemoryOauthUserService() {};
		users.setOlOauthProperties(properties);
		users.setPasswordEncoder(passwordEncoder);
		UserDetailsDto user = new UserDetailsDto();
		user.setUsername("zoe");
		user.setPassword("zoes-password");
		// Wrapped in an ArrayList because List.of gives an unmodifiable list.
		user.setRoles(new ArrayList<>(List.of("APP")));
		users.create(user);
		// The store keeps the encoded password, so it is checked with matches instead of equality.
		assertThat(passwordEncoder.matches("zoes-password", users.getByUsername("zoe").getPassword())).isTrue();

		InMemoryOauthClientService clients = new InMemoryOauthClientService() {};
		// The encoder is written into the client store's passwordEncoder field by name.
		ReflectionTestUtils.setField(clients, "passwordEncoder", passwordEncoder);
		ClientDetailsDto client = new ClientDetailsDto();
		client.setClientId("own");
		client.setClientSecret("own-secret");
		clients.create(client);
		// Reading the client back by id shows create kept it despite the unresolved type.
		assertThat(clients.getByClientId("own").getClientId()).isEqualTo("own");
	}
}
