/*
 * Callbacks reporting whether loading the client configuration succeeded or failed.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface ClientConfigHandler {

    void clientConfigSuccess();

    void clientConfigError();
}
