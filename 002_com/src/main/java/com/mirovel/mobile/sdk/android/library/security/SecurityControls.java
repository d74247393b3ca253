/*
 * Records at construction whether the app is debuggable, signed with a debug key or running in an
 * emulator, and checks for an attached debugger on each query; isDebugEnabled ORs all four. Each
 * check receives a random code and is flagged whenever it returns any other value. The instance is
 * a process-wide singleton that setInstance replaces and getInstance returns, null before the
 * first setInstance. It also hashes the installed package file with SHA-256 for use as key
 * material.
 */
package com.mirovel.mobile.sdk.android.library.security;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.EnvironmentCheck;
import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

import unnamed.EmulatorDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public final class SecurityControls {
  private static SecurityControls instance;

  private final int OK_CODE;

  private final boolean isDebuggable;

  private final boolean isSignedWithDebugKey;

  private final boolean isRunningInEmulator;

  private final String apkPath;

  public static SecurityControls setInstance(Context context) {
    instance = new SecurityControls(context);
    return instance;
  }

  public static SecurityControls getInstance() {
    return instance;
  }

  private SecurityControls(Context context) {
    apkPath = context.getPackageCodePath();

    Random random = new Random();
    // The result can be any int: nextInt of Integer.MAX_VALUE plus 1 wraps to Integer.MIN_VALUE,
    // and -1 gives 0.
    OK_CODE = random.nextInt() + 1;

    isDebuggable = EnvironmentCheck.checkDebuggableFlag(context, OK_CODE) != OK_CODE;
    isSignedWithDebugKey = EnvironmentCheck.checkExpectedEntry(context, OK_CODE) != OK_CODE;
    try {
      // Any Throwable, including Errors, is rethrown as IllegalStateException, so setInstance
      // fails instead of leaving this final flag unassigned.
      isRunningInEmulator = EmulatorDetector.checkEnvironment(context, OK_CODE) != OK_CODE;
    } catch (Throwable e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean isDebugEnabled() {
    // The three construction-time flags are fixed, while the debugger check runs again on each
    // call.
    return isDebuggable || isSignedWithDebugKey || isRunningInEmulator || isDebuggerConnected();
  }

  private boolean isDebuggerConnected() {
    return EnvironmentCheck.checkRegistry(OK_CODE) != OK_CODE;
  }

  public String getBinaryHash() {
    return calculateBinaryHash();
  }

  /**
   * Streams the package file through SHA-256 in 8 KB chunks and returns the digest as hex, wiping
   * the raw bytes afterward. The hash is recomputed on every call. A missing algorithm or an
   * unreadable file prints the stack trace and gives null.
   */
  private String calculateBinaryHash() {
    try {
      byte[] bytes = new byte[8192];
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      try (FileInputStream apkFileInputStream = new FileInputStream(new File(apkPath))) {
        int byteCount;
        // read returns -1 at end of file, which ends the loop.
        while ((byteCount = apkFileInputStream.read(bytes)) > 0) {
          md.update(bytes, 0, byteCount);
        }
      }
      byte[] digest = md.digest();
      String hash = CipherUtils.toHex(digest);

      CipherUtils.wipe(digest);
      return hash;
    } catch (NoSuchAlgorithmException | IOException e) {
      e.printStackTrace();
    }
    return null;
  }
}
