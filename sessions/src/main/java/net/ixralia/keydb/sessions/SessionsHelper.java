/*
 * Builds the three keydb keys of a session from its id, the context holder, the data holder and
 * the expiration key, and strips each prefix to get the id back.
 */
package net.ixralia.keydb.sessions;

public class SessionsHelper {

	public static final String CORE_VALUE_HOLDER = "core:sid:v1:";
	public static final String CORE_EXPIRATION_KEY = "core:shadow:sid:";

	private SessionsHelper() {
	}

	public static String expirationKey(String sessionId) {
		return CORE_EXPIRATION_KEY + sessionId;
	}

	/**
	 * replace removes the prefix wherever it occurs in the string, not just at the start.
	 */
	public static String sidFromExpirationKey(String expirationStr) {
		return expirationStr.replace(CORE_EXPIRATION_KEY, "");
	}

	public static String valueHolder(String sessionId) {
		return CORE_VALUE_HOLDER + sessionId;
	}

	public static String sidFromValueHolder(String valueHolderKey) {
		return valueHolderKey.replace(CORE_VALUE_HOLDER, "");
	}

	public static String dataHolder(String sessionId) {
		return "data:sid:" + sessionId;
	}

	public static String sidFromDataHolder(String dataHolderKey) {
		return dataHolderKey.replace("data:sid:", "");
	}

}
