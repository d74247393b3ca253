/*
 * Unchecked wrapper that lets PGP failures propagate without checked-exception declarations.
 */
package com.mirovel.mobile.sdk.android.library.security.pgp.exception;

public class MirovelPgpException extends RuntimeException {
  public MirovelPgpException(String message, Throwable cause) {
    super(message, cause);
  }

  public MirovelPgpException(String message) {
    super(message);
  }
}
