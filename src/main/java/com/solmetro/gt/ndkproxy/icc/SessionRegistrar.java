/*
 * Holds one process-wide map from keys to IccSession objects, created lazily by the synchronized
 * getInstance. register, getSession and unregister work on that map without locking.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;

final class SessionRegistrar {
	
	private HashMap<String, IccSession> sessions;
	
	private static SessionRegistrar instance;
	
	/**
	 * Constructor.
	 */
	protected SessionRegistrar() {
		GTLog.log(16, "IccSessionRegistrar::", "IccSessionRegistrar()\n");

		sessions = new HashMap<String, IccSession>(4);
	}

	/**
	 * Singleton implementation.
	 */
	static synchronized SessionRegistrar getInstance() {
		if (instance == null) {
			instance = new SessionRegistrar();
		}
		return instance;
	}
	
	/**
	 * register session.
	 */
	public final void register(String key, IccSession session) throws DuplicateSessionException {
		// Because the check uses containsKey, a key registered with a null session still blocks a
		// new registration.
		if (sessions.containsKey(key)) throw new DuplicateSessionException();
		
		sessions.put(key, session);
	}
	
	/**
	 * Return session from registry or null if not found.
	 */
	public final IccSession getSession(String key) {
		return sessions.get(key);
	}
	
	/**
	 * unregister session from registry and return it.
	 */
	public final IccSession unregister(String key) {
		// Returns null when the key is absent.
		return sessions.remove(key);
	}
	
	public final class DuplicateSessionException extends Exception {
	}
}
