/*
 * Stand-in for the Domingo Notes/Domino API (de.bea.domingo), which no registry serves: only the
 * members that the project calls, written from its callers. A Notes server is not rebuilt: no
 * session can be opened, so getSession fails with DNotesException.
 */
package de.bea.domingo;

public class DNotesException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DNotesException(String message) {
		super(message);
	}
}
