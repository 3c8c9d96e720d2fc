/*
 * Stand-in for the Persist library (net.sf.zalbetec), which no registry serves: written from its
 * callers in com.lanmeren.dis.license, dp and metadata.
 */
package net.sf.zalbetec;

/**
 * A failure of Persist; unchecked.
 */
public class PersistException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PersistException(String message) {
		super(message);
	}

	public PersistException(Throwable cause) {
		super(cause);
	}
}
