package org.cyreto.common.exception;

/**
 * Unchecked exception thrown when an injection can not be done.
 */
public class GenesisException extends RuntimeException {

    public GenesisException(String message) {
        super(message);
    }

    /**
     * The cause is kept so callers can walk down to the innermost failure and read its message.
     */
    public GenesisException(String message, Throwable cause) {
        super(message, cause);
    }

}
