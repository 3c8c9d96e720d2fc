package com.lanmeren.ac;

import java.sql.SQLWarning;

/**
 * Failure of a data store operation of the access control DAOs.
 */
public class AuthenticationDataException extends Exception {

    private static final long serialVersionUID = 8617442519317730213L;

    public AuthenticationDataException(final Throwable cause) {
        super(null == cause ? null : cause.getMessage(), cause);
    }

    public AuthenticationDataException(final Throwable cause, final String message) {
        super(message, cause);
    }

    public AuthenticationDataException(final SQLWarning warning) {
        this(warning, 0);
    }

    /**
     * A warning raised by a statement that still changed the given number of rows.
     */
    public AuthenticationDataException(final SQLWarning warning, final int affectedRows) {
        super((null == warning ? "" : warning.getMessage()) + " (" + affectedRows + " rows changed)", warning);
    }
}
