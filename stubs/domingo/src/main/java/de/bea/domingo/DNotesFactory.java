/*
 * Stand-in for the Domingo Notes/Domino API (de.bea.domingo), which no registry serves: only the
 * members that the project calls, written from its callers. A Notes server is not rebuilt: no
 * session can be opened, so getSession fails with DNotesException.
 */
package de.bea.domingo;

public class DNotesFactory {

	private static final DNotesFactory INSTANCE = new DNotesFactory();

	private DNotesFactory() {
	}

	public static DNotesFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * A session with a Domino server over DIIOP; host may be a host name or an IOR.
	 */
	public DSession getSession(String host, String user, String passwd) {
		throw new DNotesException("Domingo stand-in: no Notes server can be reached at " + host);
	}
}
