/*
 * Receives the outcome of a storage operation, failure or success.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public interface StorageCallback {
    void storageError();

    void storageSuccess();
}
