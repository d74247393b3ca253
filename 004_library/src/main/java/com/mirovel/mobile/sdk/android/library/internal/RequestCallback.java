/*
 * Callback pair for a request that ends in success or error, with no data or cause passed either
 * way.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public interface RequestCallback {
    void requestSuccess();

    void requestError();
}
