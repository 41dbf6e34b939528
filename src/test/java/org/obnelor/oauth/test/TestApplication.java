package org.obnelor.oauth.test;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * The application under test: the library joins it as an auto-configuration, nothing is scanned.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {
}
