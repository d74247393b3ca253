package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Still the parent of MirovelDisconnectHandler and MirovelLogoutHandler. Removing it breaks both.
 */
@Deprecated
public interface MirovelRevokeHandler {

    void revokeSuccess();

    void revokeError();
}
