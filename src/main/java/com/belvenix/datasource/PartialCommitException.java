package com.belvenix.datasource;

/** Thrown when some participants of a queue committed and others failed to. */
public class PartialCommitException extends Exception {

    /**
     * Carries only a message; failure details must go into it.
     */
    public PartialCommitException(String message) {
        super(message);
    }
}
