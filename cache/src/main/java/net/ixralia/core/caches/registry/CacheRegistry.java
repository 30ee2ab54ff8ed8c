package net.ixralia.core.caches.registry;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each registered cache under the class that owns it.
 */
public class CacheRegistry {

	private final Map<Class<?>, Cache<?, ?>> caches = new ConcurrentHashMap<>();

	public void register(Class<?> owner, Cache<?, ?> cache) {
		caches.put(owner, cache);
	}

	/**
	 * @return the cache registered under owner, or null if none is.
	 */
	public Cache<?, ?> get(Class<?> owner) {
		return caches.get(owner);
	}

}
