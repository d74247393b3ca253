package com.mirovel.mobile.sdk.android.library.exception;

/**
 * Thrown by MirovelClient.setupInstance(Context) when the app holds no config model class that
 * the SDK can load and create.
 */
public class MirovelConfigNotFoundException extends RuntimeException {

    /**
     * The cause carries the failure from loading or creating the config class.
     */
    public MirovelConfigNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
