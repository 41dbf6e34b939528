package example;

import org.obnelor.stubs.ActiveDirectoryStandIn;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Starts the Active Directory stand-in (stubs/) on localhost:33390 with two accounts. It starts
 * as a factory post-processor, so it is up before the library's provider binds with its account.
 */
@Configuration
@Profile("ad")
public class ActiveDirectoryProfile {

	@Bean
	public static BeanFactoryPostProcessor activeDirectory() throws Exception {
		ActiveDirectoryStandIn directory = new ActiveDirectoryStandIn("example.com", 33390);
		directory.addUser("admin", "admin-secret", "Directory Admin");
		directory.addUser("carol", "carols-password", "Carol Smith");
		directory.start();
		return beanFactory -> beanFactory.registerSingleton("activeDirectoryStandIn", directory);
	}
}
