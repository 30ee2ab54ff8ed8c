/*
 * Restores sessions from a gzip JSON stream in the format SessionsDump writes and reports counts.
 * Each object is parsed. Ones with no positive ttl are counted as expired, and ones whose context
 * fails to decode, has no session id or fails the caller's predicate are counted as rejected. The
 * rest are queued as key and argument triples and written in batches of 500 by a Lua script that
 * skips any session whose context key already exists. A stream that breaks off or holds a
 * non-object yields complete=false instead of an exception, and sessions read before that point
 * are still written.
 */
package net.ixralia.keydb.sessions;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import io.lettuce.core.RedisClient;
import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.codec.ByteArrayCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import net.ixralia.core.context.SecurityContext;
import net.ixralia.keydb.common.ClientProvider;
import net.ixralia.keydb.sessions.codec.SecurityContextCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionsRestore {
	/**
	 * restored plus alreadyPresent counts sessions sent to the script; complete is true only when
	 * the stream ended cleanly after the last object.
	 */
	public record Stats(int restored, int alreadyPresent, int expired, int rejected, boolean complete) {
	}

	private static final Logger logger = LoggerFactory.getLogger(SessionsRestore.class);

	private static final int BATCH_SIZE = 500;
	private static final int BUFFER_SIZE = 64 * 1024;
	/**
	 * Sent as the empty string, which tells the script to leave the data key unset.
	 */
	private static final byte[] NO_DATA = new byte[0];
	/**
	 * Walks KEYS and ARGV three at a time: context holder, data holder, expiration key. A session
	 * is written only when its context holder is absent, the context and data keys get no expiry,
	 * the expiration key gets an empty value with a PX ttl in milliseconds, and the count of
	 * sessions written is returned.
	 */
	private static final String RESTORE_SCRIPT = //
			"local restored = 0\n" //
					+ "for i = 1, #KEYS, 3 do\n" //
					+ "\tif redis.call('EXISTS', KEYS[i]) == 0 then\n" //
					+ "\t\tredis.call('SET', KEYS[i], ARGV[i])\n" //
					+ "\t\tif ARGV[i + 1] ~= '' then\n" //
					+ "\t\t\tredis.call('SET', KEYS[i + 1], ARGV[i + 1])\n" //
					+ "\t\tend\n" //
					+ "\t\tredis.call('SET', KEYS[i + 2], '', 'PX', ARGV[i + 2])\n" //
					+ "\t\trestored = restored + 1\n" //
					+ "\tend\n" //
					+ "end\n" //
					+ "return restored\n";

	private final SecurityContextCodec codec = new SecurityContextCodec();
	private final Predicate<SecurityContext> accept;
	private final RedisCommands<byte[], byte[]> commands;
	/**
	 * keys and args are parallel lists; each accepted session appends exactly three entries to
	 * each.
	 */
	private final List<byte[]> keys = new ArrayList<>(BATCH_SIZE * 3);
	private final List<byte[]> args = new ArrayList<>(BATCH_SIZE * 3);
	/**
	 * Scratch buffer reused by copy and both data helpers; each resets it first and returns a
	 * fresh array, so earlier results are not overwritten.
	 */
	private final ByteArrayOutputStream copied = new ByteArrayOutputStream(BUFFER_SIZE / 8);

	private int restored;
	private int alreadyPresent;
	private int expired;
	private int rejected;

	private SessionsRestore(RedisCommands<byte[], byte[]> commands, Predicate<SecurityContext> accept) {
		this.commands = commands;
		this.accept = accept;
	}

	/**
	 * Restores the sessions from a dump stream.
	 *
	 * @param dump   gzip compressed json dump, as produced by
	 *               {@link SessionsDump#nextChunk()}.
	 * @param accept decide which sessions should be restored.
	 */
	public static Stats restore(InputStream dump, Predicate<SecurityContext> accept) {
		long start = System.nanoTime();
		try (RedisClient client = ClientProvider.newClient();
				StatefulRedisConnection<byte[], byte[]> connection = client.connect(ByteArrayCodec.INSTANCE)) {
			SessionsRestore restore = new SessionsRestore(connection.sync(), accept);
			boolean complete = restore.readAll(dump);
			// Writes the last partial batch, even when reading stopped early.
			restore.flush();

			var stats = new Stats(restore.restored, restore.alreadyPresent, restore.expired, restore.rejected,
					complete);
			logger.info("Restored sessions in {}ms: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
					stats);
			return stats;
		}
	}

	private boolean readAll(InputStream dump) {
		try (JsonParser parser = SessionsDump.JSON.createParser(new GZIPInputStream(dump, BUFFER_SIZE))) {
			JsonToken token;
			// Stops at the first token that does not start an object; a null token means the
			// stream ended cleanly.
			while ((token = parser.nextToken()) == JsonToken.START_OBJECT) {
				readSession(parser);
			}
			return token == null;
		} catch (IOException e) {
			logger.warn("Sessions dump is truncated: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Called with the parser on START_OBJECT and reads fields until END_OBJECT; a missing ttl
	 * stays 0 and the session counts as expired.
	 */
	private void readSession(JsonParser parser) throws IOException {
		long ttl = 0;
		Optional<byte[]> context = Optional.empty();
		Optional<byte[]> data = Optional.empty();

		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String field = parser.currentName();
			parser.nextToken();
			switch (field) {
				case SessionsDump.TTL:
					ttl = parser.getLongValue();
					break;
				case SessionsDump.CONTEXT:
					context = Optional.of(copy(parser)); // keep raw
					break;
				case SessionsDump.DATA:
					data = Optional.of(transferredSessionData(parser));
					break;
				default:
					// Skips a nested value whole; for a scalar it does nothing.
					parser.skipChildren();
					break;
			}
		}

		// Checked before decoding, so expired contexts are never decoded.
		if (ttl <= 0) {
			expired++;
			return;
		}

		// decode
		Optional<SecurityContext> session = context.flatMap(this::decode) //
				.filter(sc -> sc.getSessionId() != null) //
				.filter(accept);

		if (session.isEmpty()) {
			rejected++;
			return;
		}

		// Stores the context bytes as they were read, not a re-encoding of the decoded session.
		add(ttl, context.get(), session.get(), data);
	}

	/**
	 * Re-serializes the current value, so the stored bytes can differ in whitespace from the dump.
	 */
	private byte[] copy(JsonParser parser) throws IOException {
		copied.reset();
		try (JsonGenerator generator = SessionsDump.JSON.createGenerator(copied)) {
			generator.copyCurrentStructure(parser);
		}
		return copied.toByteArray();
	}

	private byte[] transferredSessionData(JsonParser parser) throws IOException {
		copied.reset();
		try (JsonGenerator generator = SessionsDump.JSON.createGenerator(copied)) {
			SessionDataTransfer.writeTransferred(parser, generator);
		}
		return copied.toByteArray();
	}

	/**
	 * Rewrites the transferred data using the decoded session; called only for accepted sessions.
	 */
	private byte[] restoredSessionData(byte[] transferred, SecurityContext session) throws IOException {
		copied.reset();
		try (var parser = SessionsDump.JSON.createParser(transferred);
				var generator = SessionsDump.JSON.createGenerator(copied)) {
			SessionDataTransfer.writeRestored(parser, session, generator);
		}
		return copied.toByteArray();
	}

	private void add(long ttl, byte[] contextJson, SecurityContext session, Optional<byte[]> data) throws IOException {
		String sessionId = session.getSessionId();
		keys.add(ascii(SessionsHelper.valueHolder(sessionId)));
		keys.add(ascii(SessionsHelper.dataHolder(sessionId))); // optional
		keys.add(ascii(SessionsHelper.expirationKey(sessionId)));
		args.add(contextJson);
		args.add(data.isPresent() ? restoredSessionData(data.get(), session) : NO_DATA);
		args.add(ascii(Long.toString(ttl)));
		// 500 sessions make 1500 keys, which triggers a flush.
		if (keys.size() >= BATCH_SIZE * 3) {
			flush();
		}
	}

	/**
	 * Codec failures are turned into empty and so count as rejected, without ending the restore.
	 */
	private Optional<SecurityContext> decode(byte[] bytes) {
		try {
			return Optional.ofNullable(codec.decodeValue(ByteBuffer.wrap(bytes)));
		} catch (RuntimeException e) {
			return Optional.empty();
		}
	}

	private void flush() {
		if (keys.isEmpty()) {
			return;
		}

		// The script returns how many triples it wrote; for example, a batch of 500 returning 480
		// adds 480 to restored and 20 to alreadyPresent.
		int batch = keys.size() / 3;
		Long written = commands.eval(RESTORE_SCRIPT, ScriptOutputType.INTEGER, //
				keys.toArray(byte[][]::new), //
				args.toArray(byte[][]::new));
		restored += written.intValue();
		alreadyPresent += batch - written.intValue();

		keys.clear();
		args.clear();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
