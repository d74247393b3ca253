/*
 * Callback pair for a read that reports either its string result or its exception.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public interface DataReadCallback {

    void readSuccess(String data);

    void readException(Exception ex);
}
