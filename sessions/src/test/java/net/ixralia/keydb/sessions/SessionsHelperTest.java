/*
 * Checks that each key builder and its matching parser round-trip: building the value holder, data
 * holder or expiration key for "s1" and parsing it gives back "s1".
 */
package net.ixralia.keydb.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SessionsHelperTest {

	@Test
	void eachKeyGivesItsSessionIdBack() {
		assertEquals("s1", SessionsHelper.sidFromValueHolder(SessionsHelper.valueHolder("s1")));
		assertEquals("s1", SessionsHelper.sidFromDataHolder(SessionsHelper.dataHolder("s1")));
		assertEquals("s1", SessionsHelper.sidFromExpirationKey(SessionsHelper.expirationKey("s1")));
	}

}
