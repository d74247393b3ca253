/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.mirovel.mobile.sdk.android.library.exception;

public class MirovelClientNotValidatedException extends Exception {

    public MirovelClientNotValidatedException(final String message) {
        super(message);
    }
}
