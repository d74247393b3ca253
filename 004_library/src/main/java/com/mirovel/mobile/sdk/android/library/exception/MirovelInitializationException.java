/*
 * Unchecked exception that carries a message and the underlying cause, so callers need not declare
 * it.
 */
package com.mirovel.mobile.sdk.android.library.exception;

public class MirovelInitializationException extends RuntimeException {

    public MirovelInitializationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
