package com.quaranex.orm;

/**
 * Thin wrapper for runtime exceptions that may be caused by mis-configured entities or corruptions in underlying database
 */
public class MojormException  extends RuntimeException {
    /**
     * Keeps the cause attached so its stack trace is logged along with the wrapping message.
     */
    public MojormException(String message) {
        super(message);
    }

    public MojormException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public MojormException(Throwable throwable) {
        super(throwable);
    }
}
