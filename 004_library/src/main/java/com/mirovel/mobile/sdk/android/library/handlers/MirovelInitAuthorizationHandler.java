package com.mirovel.mobile.sdk.android.library.handlers;

import android.net.Uri;

/**
 * Gives the authorization URI that has to be opened to continue.
 */
public interface MirovelInitAuthorizationHandler {

  /**
   * Internal initialization step for further authorization procedure
   *
   * @param urlToOpen Authorization uri to open
   */
  void initAuthorization(final Uri urlToOpen);
}
