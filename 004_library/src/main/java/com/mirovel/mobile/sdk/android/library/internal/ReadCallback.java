/*
 * Callback pair for a read operation: success with no payload, or failure carrying the exception.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public interface ReadCallback {
    void readSuccess();

    void readException(Exception exception);


}
