/*
 * Serves session-data lookups through either a pass-through or a Caffeine-backed async cache,
 * chosen by whether the shared static cache exists; that one cache is both handed to the
 * CacheRegistry as its synchronous view and wrapped by WithCache, so both see the same entries.
 */
package net.ixralia.keydb.sessiondata.cache;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.ixralia.core.caches.registry.CacheRegistry;
import net.ixralia.core.caches.registry.ICacheRegistration;
import net.ixralia.keydb.sessiondata.SessionData;

public class SessionDataCacheFactory {

	public static class Registration implements ICacheRegistration {

		/**
		 * Entries expire 10 seconds after being written or loaded, and size is capped at 100,000.
		 */
		private static final AsyncCache<String, SessionData> cache = Caffeine.newBuilder()//
				.expireAfterWrite(10, TimeUnit.SECONDS)//
				.recordStats()//
				.initialCapacity(4096).maximumSize(100_000)//
				.buildAsync();

		@Override
		public void registerCaches(CacheRegistry registry) {
			if (cache != null) {
				registry.register(SessionDataCacheFactory.class, cache.synchronous());
			}
		}

	}

	/**
	 * The defaults make this a pass-through: get calls the loader every time, and put and
	 * invalidate do nothing.
	 */
	public interface SessionDataCache {
		default CompletableFuture<SessionData> get(String sessionId,
				Function<String, CompletableFuture<SessionData>> loader) {
			return loader.apply(sessionId);
		}

		default void put(String sessionId, SessionData sessionData) {
		}

		default void invalidate(String sessionId) {
		}
	}

	public class NoCache implements SessionDataCache {

	}

	public class WithCache implements SessionDataCache {
		private final AsyncCache<String, SessionData> cache;

		public WithCache(AsyncCache<String, SessionData> cache) {
			this.cache = cache;
		}

		@Override
		public CompletableFuture<SessionData> get(String sessionId,
				Function<String, CompletableFuture<SessionData>> loader) {
			// Concurrent gets for one id share a single in-flight loader future; Caffeine's
			// executor is ignored.
			return cache.get(sessionId, (k, executor) -> loader.apply(k));
		}

		@Override
		public void put(String sessionId, SessionData sessionData) {
			cache.synchronous().put(sessionId, sessionData);
		}

		@Override
		public void invalidate(String sessionId) {
			cache.synchronous().invalidate(sessionId);
		}
	}

	/**
	 * Each call returns a new wrapper, but every WithCache shares the static cache.
	 */
	public SessionDataCache get() {
		return Registration.cache != null ? new WithCache(Registration.cache) : new NoCache();
	}

}
