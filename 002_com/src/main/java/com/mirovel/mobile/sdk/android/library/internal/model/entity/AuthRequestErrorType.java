/*
 * Names server error codes for enrollment and authentication. Each constant carries its code as a
 * string, which getValue returns, so compare against that text rather than against the ordinal.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

public enum AuthRequestErrorType {
  ENROLLMENT_NOT_AVAILABLE("2000"),
  INVALID_ENROLLMENT_REQUEST("2001"),
  INVALID_ACCESS_TOKEN("2002"),
  INVALID_CLIENT_CRED("2003"),
  USER_ALREADY_ENROLLED("2004"),
  DEVICE_ALREADY_ENROLLED("2005"),
  INVALID_ENROLLMENT_TRANSACTION("2006");

  private final String value;

  AuthRequestErrorType(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
