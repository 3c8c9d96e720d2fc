package com.lanmeren.ac;

/**
 * Error of the access control component. Each error carries an {@link ErrorCodes error code};
 * related errors are attached as suppressed exceptions.
 */
public class ACException extends Exception {

    private static final long serialVersionUID = -3425476436981466451L;

    private final ErrorCodes errorCode;

    private String resetCredentialsToken;

    public ACException(final ErrorCodes errorCode) {
        this(null, errorCode, null);
    }

    public ACException(final ErrorCodes errorCode, final String message) {
        this(null, errorCode, message);
    }

    public ACException(final Throwable cause, final ErrorCodes errorCode) {
        this(cause, errorCode, null);
    }

    public ACException(final Throwable cause, final ErrorCodes errorCode, final String message) {
        super(null == message ? errorCode.getMessage() : errorCode.getMessage() + " " + message, cause);
        this.errorCode = errorCode;
    }

    /**
     * A validation error described by its message only.
     */
    public ACException(final String message) {
        super(message);
        this.errorCode = ErrorCodes.EAC60002;
    }

    public ErrorCodes getErrorCode() {
        return errorCode;
    }

    public String getResetCredentialsToken() {
        return resetCredentialsToken;
    }

    public void setResetCredentialsToken(final String resetCredentialsToken) {
        this.resetCredentialsToken = resetCredentialsToken;
    }
}
