package net.ixralia.keydb.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.ixralia.core.caches.registry.CacheRegistry;
import net.ixralia.keydb.sessiondata.SessionData;
import net.ixralia.keydb.sessiondata.cache.SessionDataCacheFactory;
import net.ixralia.keydb.sessiondata.cache.SessionDataCacheFactory.SessionDataCache;
import net.ixralia.keydb.sessions.SessionsDump;
import net.ixralia.keydb.sessions.SessionsRestore;

/**
 * Does the caller's part of the library, against the keydb server at KEYDB_URI:
 *
 * <ul>
 * <li>{@code dump FILE} writes every session to FILE.</li>
 * <li>{@code restore FILE} restores every session of FILE and prints the stats.</li>
 * <li>{@code cache ID...} gets each id through the session data cache and prints its stats.</li>
 * </ul>
 */
public class SessionsExample {

	public static void main(String[] args) throws IOException {
		switch (args.length > 0 ? args[0] : "") {
			case "dump":
				try (OutputStream out = Files.newOutputStream(Path.of(args[1]));
						SessionsDump dump = new SessionsDump()) {
					Optional<byte[]> chunk;
					while ((chunk = dump.nextChunk()).isPresent()) {
						out.write(chunk.get());
					}
				}
				break;
			case "restore":
				try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
					System.out.println(SessionsRestore.restore(in, session -> true));
				}
				break;
			case "cache":
				CacheRegistry registry = new CacheRegistry();
				new SessionDataCacheFactory.Registration().registerCaches(registry);
				SessionDataCache cache = new SessionDataCacheFactory().get();
				for (String id : Arrays.copyOfRange(args, 1, args.length)) {
					cache.get(id, key -> {
						System.out.println("Loading " + key);
						return CompletableFuture.completedFuture(new SessionData());
					}).join();
				}
				System.out.println(registry.get(SessionDataCacheFactory.class).stats());
				break;
			default:
				System.err.println("Usage: SessionsExample dump FILE | restore FILE | cache ID...");
				System.exit(2);
		}
	}

}
