/*
 * A GeneralSecurityException subtype for a fingerprint failure, with an optional detail message,
 * so handlers that catch GeneralSecurityException also receive it.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.exception;

import java.security.GeneralSecurityException;

public class WrongFingerprintException extends GeneralSecurityException {

  public WrongFingerprintException() {
  }

  public WrongFingerprintException(String detailMessage) {
    super(detailMessage);
  }

}
