package net.ixralia.core.context;

/**
 * The security context of a session, stored in keydb as a JSON object.
 */
public class SecurityContext {

	private String sessionId;

	/**
	 * @return the id of the session, the field sessionId of the JSON object.
	 */
	public String getSessionId() {
		return sessionId;
	}

}
