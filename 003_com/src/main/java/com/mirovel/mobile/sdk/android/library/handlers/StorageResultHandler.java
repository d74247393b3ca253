/*
 * Success and failure callbacks for a storage operation.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface StorageResultHandler {

    void storageSuccess();

    void storageError();
}
