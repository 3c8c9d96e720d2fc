/*
 * Loads a session by uid through its own SessionDB, returning a fresh Session that
 * selectSessionByUid fills in place.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.impl.SessionDB;
import com.lanmeren.trinity.lib.model.Session;

public class SessionAPI {
	
	private SessionDB sessionDB;
	
	public SessionAPI() {
		super();
		sessionDB = new SessionDB();
	}
		
	public Session getSession(final String sessionUid) {
		Session session = new Session();
		sessionDB.selectSessionByUid(session, sessionUid);
		
		return session;
	}
}
