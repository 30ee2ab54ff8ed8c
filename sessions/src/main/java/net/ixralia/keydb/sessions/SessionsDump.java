/*
 * Streams every session that has an expiration key out of keydb as gzip-compressed JSON, one chunk
 * per call to nextChunk. Each call scans one or more pages of expiration keys and strips the key
 * prefix to get session ids. It then pipelines a PTTL per new id and runs two MGETs, for the
 * context and for the web session data. It writes one JSON object per live session into a gzip
 * stream backed by an in-memory buffer and hands back whatever compressed bytes have built up.
 * Callers repeat nextChunk until it returns empty, which also closes the connection.
 */
package net.ixralia.keydb.sessions;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import io.lettuce.core.KeyScanCursor;
import io.lettuce.core.KeyValue;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.ScanArgs;
import io.lettuce.core.ScanCursor;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.codec.ByteArrayCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import net.ixralia.keydb.common.ClientProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams the keydb session store as a gzip compressed sequence of JSON
 * objects.
 *
 * <pre>
 *{ "ttl": 3600000, "context": {session}, "data": {web session data} }
 *</pre>
 *
 * <ul>
 * <li>{@code ttl} is the ttl in milliseconds.</li>
 * <li>{@code context} is the security context.</li>
 * <li>{@code data} is the web session data for the session, optional</li>
 * </ul>
 */
public class SessionsDump implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(SessionsDump.class);
	/**
	 * Shared with SessionsRestore, so the dump is written and read through the same factory.
	 */
	public static final JsonFactory JSON = new JsonFactory();
	public static final String TTL = "ttl";
	public static final String CONTEXT = "context";
	public static final String DATA = "data";

	/**
	 * Passed as the SCAN COUNT hint, so a page may hold more or fewer keys than this.
	 */
	private static final int SCAN_PAGE = 5000;
	private static final int BUFFER_SIZE = 64 * 1024;
	/**
	 * The prefix is ASCII, so its char length is also its byte length, which lets writeSessions
	 * slice the session id straight out of the raw key bytes.
	 */
	private static final int SHADOW_PREFIX_LENGTH = SessionsHelper.CORE_EXPIRATION_KEY.length();

	private final RedisClient client;
	private final StatefulRedisConnection<byte[], byte[]> connection;
	private final RedisAsyncCommands<byte[], byte[]> commands;
	private final Duration timeout;
	/**
	 * Only expiration keys match, so a session whose expiration key is gone is never dumped.
	 */
	private final ScanArgs scanArgs = ScanArgs.Builder.matches(SessionsHelper.CORE_EXPIRATION_KEY + "*")
			.limit(SCAN_PAGE);
	/**
	 * SCAN can return a key more than once across pages, so ids already handled are kept here for
	 * the whole dump.
	 */
	private final Set<String> seen = new HashSet<>();
	/**
	 * Holds gzip output not yet handed out; it is drained and reset each time nextChunk returns
	 * bytes.
	 */
	private final ByteArrayOutputStream compressed = new ByteArrayOutputStream(BUFFER_SIZE * 16);
	private final JsonGenerator out;
	private final long start = System.nanoTime();

	private ScanCursor cursor = ScanCursor.INITIAL;
	private boolean finished;
	private int dumped;
	private int withoutData;

	public SessionsDump() throws IOException {
		client = ClientProvider.newClient();
		connection = client.connect(ByteArrayCodec.INSTANCE);
		commands = connection.async();
		timeout = connection.getTimeout();
		// The anonymous subclass sets the protected deflater to its fastest level before anything
		// is written.
		out = JSON
				.createGenerator(new GZIPOutputStream(compressed, BUFFER_SIZE) {
				{
					def.setLevel(Deflater.BEST_SPEED);
				}
			});
	}

	/**
	 * Streams all sessions.
	 * 
	 * @return the next compressed chunk of sessions, empty once the dump is
	 *         completed and the connection has been closed.
	 */
	public Optional<byte[]> nextChunk() throws IOException {
		// The loop goes on while a page produced no compressed bytes, because the deflater may
		// hold data back or every key may be a duplicate, so empty is returned only at the end.
		while (!finished) {
			KeyScanCursor<byte[]> page = await(commands.scan(cursor, scanArgs));
			// KeyScanCursor is itself a ScanCursor, so the next scan resumes where this page
			// ended.
			cursor = page;
			writeSessions(page.getKeys());

			if (page.isFinished()) {
				// Closing the generator closes the gzip stream, which writes its trailer into the
				// buffer; this must happen before the last drain below.
				out.close();
				finished = true;
				close();
				logger.info("Dumped {} sessions ({} without web session data) in {}ms", dumped, withoutData,
						TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
			} else {
				// Pushes the generator's buffered text into the gzip stream; it does not force the
				// deflater to emit bytes.
				out.flush();
			}

			if (compressed.size() > 0) {
				byte[] bytes = compressed.toByteArray();
				compressed.reset();
				return Optional.of(bytes);
			}
		}

		return Optional.empty();
	}

	/**
	 * PTTL is sent for each new id without waiting, then both MGETs are awaited; MGET returns
	 * values in key order, so index i lines up across sids, ttls, contexts and datas.
	 */
	private void writeSessions(List<byte[]> expirationKeys) throws IOException {
		List<String> sids = new ArrayList<>(expirationKeys.size());
		List<RedisFuture<Long>> ttls = new ArrayList<>(expirationKeys.size());
		for (byte[] key : expirationKeys) {
			// For example, key "core:shadow:sid:abc" gives session id "abc".
			String sid = new String(key, SHADOW_PREFIX_LENGTH, key.length - SHADOW_PREFIX_LENGTH,
					StandardCharsets.US_ASCII);
			if (seen.add(sid)) {
				sids.add(sid);
				ttls.add(commands.pttl(key));
			}
		}

		// Skips the round trips when the page held only duplicates, so no MGET is sent without
		// keys.
		if (sids.isEmpty()) {
			return;
		}

		byte[][] holders = new byte[sids.size()][];
		byte[][] dataKeys = new byte[sids.size()][];
		for (int i = 0; i < sids.size(); i++) {
			holders[i] = ascii(SessionsHelper.valueHolder(sids.get(i)));
			dataKeys[i] = ascii(SessionsHelper.dataHolder(sids.get(i)));
		}

		List<KeyValue<byte[], byte[]>> contexts = await(commands.mget(holders));
		List<KeyValue<byte[], byte[]>> datas = await(commands.mget(dataKeys));

		for (int i = 0; i < sids.size(); i++) {
			long ttl = await(ttls.get(i));
			KeyValue<byte[], byte[]> context = contexts.get(i);
			// PTTL returns -1 for a key with no expiry and -2 for a missing key; those, and
			// sessions whose context is gone, are skipped without being counted.
			if (ttl > 0 && context.hasValue()) {
				writeSession(ttl, context.getValue(), datas.get(i));
			}
		}
	}

	/**
	 * The context is copied into the output as raw text without being parsed, so it must already
	 * be valid JSON; only the data is re-encoded through SessionDataTransfer.
	 */
	private void writeSession(long ttl, byte[] context, KeyValue<byte[], byte[]> data) throws IOException {
		out.writeStartObject();
		out.writeNumberField(TTL, ttl);
		out.writeFieldName(CONTEXT);
		out.writeRawValue(new String(context, StandardCharsets.UTF_8));
		if (data.hasValue()) {
			out.writeFieldName(DATA); // optional
			try (JsonParser parser = JSON.createParser(data.getValue())) {
				// Moves the parser onto the first token so the transfer starts at the data value.
				parser.nextToken();
				SessionDataTransfer.writeTransferred(parser, out);
			}
		} else {
			withoutData++;
		}
		out.writeEndObject();
		dumped++;
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Every wait is bounded by the connection timeout; failures and timeouts become IOException,
	 * and an interrupt is rethrown only after restoring the thread's interrupt flag.
	 */
	private <T> T await(RedisFuture<T> future) throws IOException {
		try {
			return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while dumping sessions");
		} catch (ExecutionException | TimeoutException e) {
			throw new IOException("Failed to read sessions from keydb", e);
		}
	}

	@Override
	public void close() {
		// nextChunk already closes when the dump finishes, so this check keeps a later close from
		// the caller from closing twice.
		if (connection.isOpen()) {
			connection.close();
			client.close();
		}
	}
}
