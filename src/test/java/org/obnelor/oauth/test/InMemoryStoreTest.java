package org.obnelor.oauth.test;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * Jobs 5, 6 and 9 on the in-memory stores and token store.
 */
@SpringBootTest
class InMemoryStoreTest extends StoreTests {

	@Override
	protected String provider() {
		return "IN_MEMORY";
	}

	@Override
	protected boolean readOnly() {
		return true;
	}
}
