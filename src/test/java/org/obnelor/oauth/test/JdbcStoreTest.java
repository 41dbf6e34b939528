/*
 * Runs the shared StoreTests against the JDBC user and client stores, with client
 * self-registration on and Hibernate creating the schema at start-up. The nested configuration
 * supplies an in-memory H2 database, an entity manager factory over the library's user, client and
 * token entity packages, and a transaction manager. Their bean names are the ones the library
 * binds to. Further tests cover self-registration, refusing a client that still carries its
 * decoded secret, and access tokens kept as table rows that logout deletes.
 */
package org.obnelor.oauth.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.obnelor.core.auth.client.JdbcOauthClientDetails;
import org.obnelor.core.auth.client.OLOauthClientDetails;
import org.obnelor.core.auth.client.OauthClientService;
import org.obnelor.oauth.properties.OLOauthProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

/**
 * The store tests on the JDBC stores and token store, then self-registration and the token
 * tables.
 */
@SpringBootTest(properties = { "ol.oauth2.users-provider=JDBC", "ol.oauth2.clients-provider=JDBC",
		"ol.oauth2.enable-client-self-register=true", "spring.jpa.properties.hibernate.hbm2ddl.auto=create" })
class JdbcStoreTest extends StoreTests {

	/**
	 * The caller's part: the beans the library binds to by name.
	 */
	@TestConfiguration
	static class Database {

		@Bean
		DataSource olDataSource() {
			// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while no connection is open,
			// so rows survive between requests.
			return DataSourceBuilder.create().url("jdbc:h2:mem:jdbc-store;DB_CLOSE_DELAY=-1").username("sa").build();
		}

		@Bean
		LocalContainerEntityManagerFactoryBean olEntityManagerFactory(EntityManagerFactoryBuilder builder,
				DataSource olDataSource) {
			// Only these three packages are scanned, so entities outside them are not mapped into
			// the ol persistence unit.
			return builder.dataSource(olDataSource).persistenceUnit("ol")
					.packages("org.obnelor.core.auth.user", "org.obnelor.core.auth.client", "org.obnelor.core.auth.token")
					.build();
		}

		@Bean
		JpaTransactionManager olTransactionManager(EntityManagerFactory olEntityManagerFactory) {
			// Transactions for the library's stores run through this manager on the factory above.
			return new JpaTransactionManager(olEntityManagerFactory);
		}
	}

	// Qualified so the test queries the same database the stores write to.
	@Autowired
	@Qualifier("olDataSource")
	DataSource dataSource;
	@Autowired
	OLOauthProperties properties;
	@Autowired
	OauthClientService<? extends OLOauthClientDetails> clients;

	@Override
	protected String provider() {
		return "JDBC";
	}

	@Override
	protected boolean readOnly() {
		return false;
	}

	@Test
	void selfRegisteredClientGetsTokensOncePerEmail() throws Exception {
		// A registration answers with the new client's id and plain secret, which then work with
		// the client credentials grant and receive the developer scope.
		Map<String, Object> registration = JSON.readValue(
				admin(POST, "/oauth/client/register", Map.of("name", "Dev", "email", "dev@example.com"))
						.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), Map.class);
		token((String) registration.get("clientId"), (String) registration.get("clientSecret"), "grant_type",
				"client_credentials").andExpect(status().isOk()).andExpect(jsonPath("$.scope").value("developer"));
		// Registering the same email a second time is refused with 409.
		admin(POST, "/oauth/client/register", Map.of("name", "Dev", "email", "dev@example.com"))
				.andExpect(status().isConflict());
		// A malformed email and an empty email are both rejected with 400.
		admin(POST, "/oauth/client/register", Map.of("name", "Dev", "email", "not-an-email"))
				.andExpect(status().isBadRequest());
		admin(POST, "/oauth/client/register", Map.of("name", "Dev", "email", "")).andExpect(status().isBadRequest());
		// Turning the live properties bean off makes the endpoint answer 503 without a restart.
		// The finally restores it because the cached context, and this bean with it, can be reused
		// by other tests.
		properties.setEnableClientSelfRegister(false);
		try {
			admin(POST, "/oauth/client/register", Map.of("name", "Other", "email", "other@example.com"))
					.andExpect(status().isServiceUnavailable());
		} finally {
			properties.setEnableClientSelfRegister(true);
		}
	}

	@Test
	void clientHoldingItsPlainSecretIsNotSaved() {
		JdbcOauthClientDetails client = new JdbcOauthClientDetails();
		client.setClientId("plain");
		client.setClientSecret("secret");
		// With both the stored and the decoded secret set, the client still holds its plain
		// secret, so create must refuse it.
		client.setDecodedClientSecret("secret");
		assertThatThrownBy(() -> clients.create(client)).hasMessageContaining("decoded secret");
		// The refused create leaves no client behind.
		assertThat(clients.getByClientId("plain")).isNull();
	}

	@Test
	void tokensAreRowsOfTheTokenTablesUntilLogout() throws Exception {
		Map<String, Object> tokens = tokenJson("admin", "admin_secret", "grant_type", "password", "username", "user",
				"password", "password");
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		String access = (String) tokens.get("access_token");
		// A password grant for this user writes exactly one access token row under that user name.
		assertThat(jdbc.queryForObject("select count(*) from oauth_access_token where user_name = ?", Integer.class, "user"))
				.isEqualTo(1);
		// Refresh tokens are kept in a table of their own.
		assertThat(jdbc.queryForObject("select count(*) from oauth_refresh_token", Integer.class)).isPositive();
		call(POST, "/user/logout", access, null).andExpect(status().isOk());
		call(GET, "/user", access, null).andExpect(status().isUnauthorized());
		// Logout deletes the row itself, not only refusing the token.
		assertThat(jdbc.queryForObject("select count(*) from oauth_access_token where user_name = ?", Integer.class, "user"))
				.isZero();
	}
}
