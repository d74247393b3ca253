/*
 * Stand-in for Google Play services' ConnectionResult. The real client is served only as AARs
 * that need a chain of androidx AARs, which this plain Maven build cannot put on a classpath.
 * It holds the result codes that GooglePlayServicesUtil (the stand-in beside it) returns.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;

  private ConnectionResult() {
  }
}
