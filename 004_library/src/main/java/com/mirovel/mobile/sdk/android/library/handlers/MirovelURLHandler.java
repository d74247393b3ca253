package com.mirovel.mobile.sdk.android.library.handlers;

import android.net.Uri;

/**
 * Set by the app to open the sign-in page itself; without one the SDK opens it in the browser.
 */
public interface MirovelURLHandler {

    /**
     * Receives the sign-in page address to open.
     */
    void onOpenURL(Uri uri);
}
