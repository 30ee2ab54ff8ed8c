/*
 * Checks the session data cache three ways: the shared cache loads an id once and serves it until
 * put or invalidate changes it, NoCache calls the loader on every get, and the registration
 * exposes the shared cache's stats in a registry under the factory class.
 */
package net.ixralia.keydb.sessiondata.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.ixralia.core.caches.registry.CacheRegistry;
import net.ixralia.keydb.sessiondata.SessionData;
import net.ixralia.keydb.sessiondata.cache.SessionDataCacheFactory.SessionDataCache;

import org.junit.jupiter.api.Test;

/**
 * The cache is shared by every test, so each test uses ids of its own.
 */
class SessionDataCacheFactoryTest {

	/**
	 * JUnit creates a new test instance for each method by default, so each test's load count
	 * starts at zero even though the cache is shared.
	 */
	private final AtomicInteger loads = new AtomicInteger();
	private final Function<String, CompletableFuture<SessionData>> loader = id -> {
		loads.incrementAndGet();
		return CompletableFuture.completedFuture(new SessionData());
	};

	@Test
	void loadsOnceThenServesPutAndInvalidate() {
		SessionDataCache cache = new SessionDataCacheFactory().get();
		SessionData loaded = cache.get("cached", loader).join();
		assertSame(loaded, cache.get("cached", loader).join());
		assertEquals(1, loads.get());

		SessionData put = new SessionData();
		cache.put("cached", put);
		assertSame(put, cache.get("cached", loader).join());

		// After invalidate, the next get misses and calls the loader again, which raises the count
		// from 1 to 2.
		cache.invalidate("cached");
		cache.get("cached", loader).join();
		assertEquals(2, loads.get());
	}

	@Test
	void noCacheLoadsEveryTime() {
		SessionDataCache cache = new SessionDataCacheFactory().new NoCache();
		cache.get("uncached", loader).join();
		cache.get("uncached", loader).join();
		assertEquals(2, loads.get());
	}

	@Test
	void registersTheSharedCacheWithItsStats() {
		CacheRegistry registry = new CacheRegistry();
		new SessionDataCacheFactory.Registration().registerCaches(registry);
		SessionDataCache cache = new SessionDataCacheFactory().get();
		cache.get("registered", loader).join();
		// The first get may load or hit, so the hit count is read only after it; the second get of
		// the same id must then add exactly one hit.
		long hits = registry.get(SessionDataCacheFactory.class).stats().hitCount();

		cache.get("registered", loader).join();
		assertEquals(hits + 1, registry.get(SessionDataCacheFactory.class).stats().hitCount());
	}

}
