package net.ixralia.keydb.sessiondata;

/**
 * The web session data of one session, as held by the session data cache.
 */
public class SessionData {
}
