package net.ixralia.keydb.common;

import io.lettuce.core.RedisClient;

/**
 * Creates Lettuce clients for the keydb server named by the setting KEYDB_URI.
 */
public class ClientProvider {

	private static final String KEYDB_URI = "KEYDB_URI";
	private static final String DEFAULT_URI = "redis://localhost:6379";

	private ClientProvider() {
	}

	/**
	 * @return a new client for the URI in the environment variable KEYDB_URI, or for
	 *         redis://localhost:6379 when it is not set. The caller closes it.
	 */
	public static RedisClient newClient() {
		String uri = System.getenv(KEYDB_URI);
		return RedisClient.create(uri != null ? uri : DEFAULT_URI);
	}

}
