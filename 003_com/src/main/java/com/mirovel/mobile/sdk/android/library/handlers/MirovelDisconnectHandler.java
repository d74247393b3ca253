/*
 * Revoke callbacks inherited unchanged from MirovelRevokeHandler, used for disconnecting.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelDisconnectHandler extends MirovelRevokeHandler {

}
