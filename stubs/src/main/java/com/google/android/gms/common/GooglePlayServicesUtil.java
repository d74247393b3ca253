/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, with the members the SDK calls. The
 * real client is served only as AARs that need a chain of androidx AARs, which this plain Maven
 * build cannot put on a classpath. It answers from the PackageManager whether the Play services
 * package is installed.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
  public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

  private GooglePlayServicesUtil() {
  }

  /**
   * Only installation is checked here; Play services also checks the version and whether it is
   * enabled.
   */
  public static int isGooglePlayServicesAvailable(Context context) {
    try {
      context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
      return ConnectionResult.SUCCESS;
    } catch (PackageManager.NameNotFoundException e) {
      return ConnectionResult.SERVICE_MISSING;
    }
  }

  public static boolean isUserRecoverableError(int errorCode) {
    return errorCode == ConnectionResult.SERVICE_MISSING;
  }

  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    if (!isUserRecoverableError(errorCode)) {
      return null;
    }
    return new AlertDialog.Builder(activity)
        .setMessage("Google Play services is not installed on this device.")
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
