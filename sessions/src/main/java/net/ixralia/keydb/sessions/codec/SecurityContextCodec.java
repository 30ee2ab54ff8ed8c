package net.ixralia.keydb.sessions.codec;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import net.ixralia.core.context.SecurityContext;

/**
 * Decodes a security context stored as a JSON object. Fields it does not know are ignored.
 */
public class SecurityContextCodec {

	private static final ObjectReader READER = JsonMapper.builder()//
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)//
			.build()//
			.readerFor(SecurityContext.class);

	/**
	 * @throws UncheckedIOException if the bytes are not a JSON security context.
	 */
	public SecurityContext decodeValue(ByteBuffer bytes) {
		try {
			return READER.readValue(new ByteBufferBackedInputStream(bytes));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
