/*
 * Success and failure callbacks for a revoke request.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface RevokeHandler {

    void requestSuccess();

    void requestError();
}
