/*
 * Seeds session keys in keydb, dumps them through SessionsDump and restores the dump through
 * SessionsRestore. The tests check which sessions reach the dump and what each dumped record
 * holds. They also check which keys and expiries a restore writes, and how the restore stats count
 * repeated, expired, refused, undecodable and cut-off input.
 */
package net.ixralia.keydb.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lettuce.core.RedisClient;
import io.lettuce.core.SetArgs;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.ixralia.keydb.common.ClientProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the server at KEYDB_URI and flushes its database before each test.
 */
class SessionsTest {

	private static final String CONTEXT_A = "{\"sessionId\":\"a\",\"user\":\"ann\"}";
	private static final String DATA_A = "{\"sessionId\":\"a\",\"cart\":{\"items\":[1,2]},\"n\":3}";
	private static final String CONTEXT_B = "{\"sessionId\":\"b\",\"user\":\"bob\"}";

	/**
	 * Each test instance opens its own client and connection, and close releases the connection
	 * first and then the client.
	 */
	private final RedisClient client = ClientProvider.newClient();
	private final StatefulRedisConnection<String, String> connection = client.connect();
	private final RedisCommands<String, String> redis = connection.sync();

	@BeforeEach
	void flush() {
		redis.flushdb();
	}

	@AfterEach
	void close() {
		connection.close();
		client.close();
	}

	/**
	 * a has data, b has none, c's expiration key has no expiry and d has no context.
	 */
	private void seed() {
		// Only expiration keys get this 60 000 ms expiry, which is long enough that the pttl
		// checks below still see a positive value.
		SetArgs px = SetArgs.Builder.px(60_000);
		redis.set(SessionsHelper.valueHolder("a"), CONTEXT_A);
		redis.set(SessionsHelper.dataHolder("a"), DATA_A);
		redis.set(SessionsHelper.expirationKey("a"), "", px);
		redis.set(SessionsHelper.valueHolder("b"), CONTEXT_B);
		redis.set(SessionsHelper.expirationKey("b"), "", px);
		redis.set(SessionsHelper.valueHolder("c"), "{\"sessionId\":\"c\"}");
		redis.set(SessionsHelper.expirationKey("c"), "");
		redis.set(SessionsHelper.expirationKey("d"), "", px);
	}

	/**
	 * Concatenates chunks until nextChunk returns an empty Optional; the bytes form one gzip
	 * stream of JSON session records.
	 */
	private static byte[] dump() throws IOException {
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		SessionsDump sessionsDump = new SessionsDump();
		Optional<byte[]> chunk;
		while ((chunk = sessionsDump.nextChunk()).isPresent()) {
			dump.write(chunk.get());
		}
		return dump.toByteArray();
	}

	private static byte[] gzip(String json) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	void dumpsEachGoodSessionOnce() throws IOException {
		seed();
		List<JsonNode> sessions = new ObjectMapper().readerFor(JsonNode.class)
				.<JsonNode>readValues(new GZIPInputStream(new ByteArrayInputStream(dump())))
				.readAll();
		// The tests do not rely on the dump's order, so records are sorted by context sessionId to
		// put a before b.
		sessions.sort(Comparator.comparing(s -> s.get("context").get("sessionId").asText()));

		// Only a and b are dumped: c is left out because its expiration key has no expiry, and d
		// because it has no context.
		assertEquals(2, sessions.size());
		JsonNode a = sessions.get(0);
		assertTrue(a.get("ttl").asLong() > 0);
		// The context comes back unchanged with its sessionId, while the data below has lost its
		// sessionId field.
		assertEquals(CONTEXT_A, a.get("context").toString());
		assertEquals("{\"cart\":{\"items\":[1,2]},\"n\":3}", a.get("data").toString());
		JsonNode b = sessions.get(1);
		assertEquals(CONTEXT_B, b.get("context").toString());
		assertFalse(b.has("data"));
	}

	@Test
	void restoresADumpOnce() throws IOException {
		seed();
		byte[] dump = dump();
		redis.flushdb();

		assertEquals(new SessionsRestore.Stats(2, 0, 0, 0, true),
				SessionsRestore.restore(new ByteArrayInputStream(dump), session -> true));
		assertEquals(CONTEXT_A, redis.get(SessionsHelper.valueHolder("a")));
		assertEquals(DATA_A, redis.get(SessionsHelper.dataHolder("a")));
		assertEquals(CONTEXT_B, redis.get(SessionsHelper.valueHolder("b")));
		assertEquals(0, redis.exists(SessionsHelper.dataHolder("b")));
		assertTrue(redis.pttl(SessionsHelper.expirationKey("a")) > 0);
		// A pttl of -1 means the key exists with no expiry, so only the expiration key carries the
		// TTL.
		assertEquals(-1, redis.pttl(SessionsHelper.valueHolder("a")));
		assertEquals(-1, redis.pttl(SessionsHelper.dataHolder("a")));
		// Five keys: the value holder, data holder and expiration key for a, plus the value holder
		// and expiration key for b.
		assertEquals(5, redis.dbsize());

		// Restoring the same dump again counts both sessions in the second field instead of the
		// first.
		assertEquals(new SessionsRestore.Stats(0, 2, 0, 0, true),
				SessionsRestore.restore(new ByteArrayInputStream(dump), session -> true));
	}

	@Test
	void countsExpiredRejectedAndCutDumps() throws IOException {
		byte[] dump = gzip("{\"ttl\":0,\"context\":{\"sessionId\":\"expired\"}}"
				+ " {\"ttl\":9000,\"context\":{\"sessionId\":\"refused\"}}"
				+ " {\"ttl\":9000,\"context\":[\"undecodable\"]}"
				+ " {\"ttl\":9000,\"context\":{\"sessionId\":\"kept\"},\"data\":{\"n\":1}}");
		// Without its gzip trailer the dump ends early, after the last session.
		byte[] cut = Arrays.copyOf(dump, dump.length - 8);

		// Only "kept" is restored; the expired, refused and undecodable records fill the third and
		// fourth counts as 1 and 2, and false marks that the stream ended early.
		assertEquals(new SessionsRestore.Stats(1, 0, 1, 2, false), SessionsRestore
				.restore(new ByteArrayInputStream(cut), session -> !"refused".equals(session.getSessionId())));
		// The restore puts sessionId back as the first field, ahead of the data's own fields.
		assertEquals("{\"sessionId\":\"kept\",\"n\":1}", redis.get(SessionsHelper.dataHolder("kept")));
		// Three keys, all for "kept", so no other record wrote anything.
		assertEquals(3, redis.dbsize());
	}

}
