/*
 * Tests for HeaderContextHolder, the static store of request headers that SecurityUtils also
 * reads. They pin down that lookups ignore case, that a thread started afterwards shares the same
 * map with its parent, and that reset leaves no map at all. They also check how the remote
 * address, the authorization token and the X-APP settings are derived from particular headers.
 */
package br.com.ralronex.core.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HeaderContextHolderTest {

	/**
	 * The holder is static, so without this reset the headers from one test would be seen by later
	 * tests.
	 */
	@AfterEach
	void reset() {
		HeaderContextHolder.resetHeaders();
	}

	@Test
	void headersAreReadIgnoringCaseSharedWithChildThreadsAndReset() throws Exception {
		// setHeaders receives an immutable map, yet addHeader and a lookup in another letter case
		// follow, so the holder has to keep its own mutable, case-insensitive copy.
		HeaderContextHolder.setHeaders(Map.of("x-app-application", "vendas"));
		HeaderContextHolder.addHeader("Username", "maria");

		assertEquals("maria", HeaderContextHolder.getHeaders().get("USERNAME"));
		var seen = new AtomicReference<String>();
		// The child thread must read the parent's value, and its addHeader must show up back in
		// the parent, which holds only if both threads use the same map rather than copies.
		var child = new Thread(() -> {
			seen.set(HeaderContextHolder.getHeaders().get("username"));
			HeaderContextHolder.addHeader("X-APP-Modulo", "financeiro");
		});
		child.start();
		child.join();
		assertEquals("maria", seen.get());
		assertEquals(Optional.of("financeiro"), HeaderContextHolder.getAppModulo());

		HeaderContextHolder.resetHeaders();
		// After resetHeaders, getHeaders gives null rather than an empty map, so addHeader fails
		// with a NullPointerException until setHeaders is called again.
		assertNull(HeaderContextHolder.getHeaders());
		assertThrows(NullPointerException.class, () -> HeaderContextHolder.addHeader("a", "b"));
	}

	@Test
	void remoteAddressPrefersForwardedForUnlessBlank() {
		// With no headers set, the remote address is an empty string, not null.
		assertEquals("", HeaderContextHolder.getRemoteAddress());

		HeaderContextHolder.setHeaders(Map.of("x-forwarded-for", "10.0.0.1", "remote_address", "127.0.0.1"));
		assertEquals("10.0.0.1", HeaderContextHolder.getRemoteAddress());

		// A forwarded-for value made only of a space counts as blank, so remote_address is used;
		// the names also differ in case from the previous call.
		HeaderContextHolder.setHeaders(Map.of("X-Forwarded-For", " ", "REMOTE_ADDRESS", "127.0.0.1"));
		assertEquals("127.0.0.1", HeaderContextHolder.getRemoteAddress());
	}

	@Test
	void authorizationFallsBackToLegacyHeaderAndLosesBearer() {
		// With no headers the token is null, unlike the remote address above.
		assertNull(HeaderContextHolder.getXAuthorizationToken());

		// Only the underscore form is present, so it is used; the full value keeps the Bearer
		// prefix and the token getter drops it.
		HeaderContextHolder.setHeaders(Map.of("x_authorization", "Bearer antigo"));
		assertEquals("Bearer antigo", HeaderContextHolder.getXAuthorization());
		assertEquals("antigo", HeaderContextHolder.getXAuthorizationToken());

		// When both the hyphen and the underscore forms are present, the hyphen form wins, and a
		// value without the prefix comes back unchanged.
		HeaderContextHolder.setHeaders(Map.of("X-Authorization", "atual", "X_AUTHORIZATION", "antigo"));
		assertEquals("atual", HeaderContextHolder.getXAuthorizationToken());
	}

	@Test
	void applicationSettingsComeFromAppHeaders() {
		// The settings are Optionals, empty when the header is missing.
		assertEquals(Optional.empty(), HeaderContextHolder.getApplication());

		HeaderContextHolder.setHeaders(Map.of("X-APP-APPLICATION", "vendas", "x-app-environment", "prod",
				"X-App-Tenant-Id", "42"));
		assertEquals(Optional.of("vendas"), HeaderContextHolder.getApplication());
		assertEquals(Optional.of("prod"), HeaderContextHolder.getAppEnvironment());
		assertEquals(Optional.of("42"), HeaderContextHolder.getAppTenantId());
		assertEquals(Optional.empty(), HeaderContextHolder.getAppModulo());
	}
}
