package com.belvenix.datasource;

/** Thrown when a DataSource is asked for an operation it cannot perform. */
public class OperationNotSupportedException extends Exception {

    /**
     * Carries only a message, with no cause.
     */
    public OperationNotSupportedException(String message) {
        super(message);
    }
}
