/*
 * Single callback that receives the Uri from which authorization is to start.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

import android.net.Uri;

public interface InitAuthorizationHandler {

  void initAuthorization(Uri authorizationUri);
}
