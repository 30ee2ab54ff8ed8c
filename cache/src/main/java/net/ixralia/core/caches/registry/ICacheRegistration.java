package net.ixralia.core.caches.registry;

/**
 * A part that owns caches registers them here, so that they and their stats can be reached from
 * one registry.
 */
public interface ICacheRegistration {

	void registerCaches(CacheRegistry registry);

}
