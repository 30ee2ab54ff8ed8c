package net.ixralia.keydb.sessions;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import net.ixralia.core.context.SecurityContext;

/**
 * Stored web session data is a JSON object that names its session in the field sessionId. A dump
 * holds it in its transferred form, without that field, and a restore names the session again.
 */
public class SessionDataTransfer {

	private static final String SESSION_ID = "sessionId";

	private SessionDataTransfer() {
	}

	/**
	 * Writes the object that the parser stands on without its sessionId, and leaves the parser on
	 * the object's END_OBJECT.
	 */
	public static void writeTransferred(JsonParser parser, JsonGenerator out) throws IOException {
		out.writeStartObject();
		writeFields(parser, out);
	}

	/**
	 * Reads the object from a parser that has not been advanced yet and writes it with sessionId
	 * set to the id of session, then its other fields.
	 */
	public static void writeRestored(JsonParser parser, SecurityContext session, JsonGenerator out)
			throws IOException {
		parser.nextToken();
		out.writeStartObject();
		out.writeStringField(SESSION_ID, session.getSessionId());
		writeFields(parser, out);
	}

	/**
	 * Copies the fields up to the object's end, all but sessionId, and closes the object.
	 */
	private static void writeFields(JsonParser parser, JsonGenerator out) throws IOException {
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			if (SESSION_ID.equals(parser.currentName())) {
				parser.nextToken();
				parser.skipChildren();
			} else {
				out.copyCurrentStructure(parser);
			}
		}
		out.writeEndObject();
	}

}
