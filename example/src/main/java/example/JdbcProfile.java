/*
 * Defines the ol-named data source, entity manager factory and transaction manager for the jdbc
 * profile. Each bean takes the one before it as a parameter, so Spring builds them in that order.
 */
package example;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

/**
 * The database the library binds to by name: users, clients and tokens in an H2 database.
 */
@Configuration
@Profile("jdbc")
public class JdbcProfile {

	@Bean
	public DataSource olDataSource() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the life of the JVM, rather
		// than dropping it and its tables when the last connection closes.
		return DataSourceBuilder.create().url("jdbc:h2:mem:ol;DB_CLOSE_DELAY=-1").username("sa").build();
	}

	@Bean
	public LocalContainerEntityManagerFactoryBean olEntityManagerFactory(EntityManagerFactoryBuilder builder,
			DataSource olDataSource) {
		// Entities are scanned only from these three packages, so an entity class placed elsewhere
		// gets no table in the ol unit.
		return builder.dataSource(olDataSource).persistenceUnit("ol")
				.packages("org.obnelor.core.auth.user", "org.obnelor.core.auth.client", "org.obnelor.core.auth.token")
				.build();
	}

	@Bean
	public JpaTransactionManager olTransactionManager(EntityManagerFactory olEntityManagerFactory) {
		return new JpaTransactionManager(olEntityManagerFactory);
	}
}
