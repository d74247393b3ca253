/*
 * Collects environment checks for the SDK. Construction records three flags from EnvironmentCheck
 * and EmulatorDetector and looks up an optional app class named SecurityController, whose static
 * boolean fields switch debug and root detection. Later calls add live debugger and root checks
 * and hash the APK file. setInstance builds a new instance from a Context and replaces the old one
 * on every call, and getInstance returns null before the first call.
 */
package com.mirovel.mobile.sdk.android.library.internal.security;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.EnvironmentCheck;
import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

import unnamed.EmulatorDetector;
import unnamed.RootDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

@SuppressWarnings("unchecked")
public final class SecurityControls {

  private final static String CONTROLLER_CLASS = "SecurityController";
  private final static String CONTROLLER_DEBUG_FIELD = "debugDetection";
  private final static String CONTROLLER_ROOT_FIELD = "rootDetection";

  private static SecurityControls instance = null;
  private final String apkPath;
  private final boolean isDebuggable;
  private final boolean isSignedWithDebugKey;
  private final boolean isRunningInEmulator;
  private Class securityController;

  public static SecurityControls setInstance(Context context) {
    instance = new SecurityControls(context);
    return instance;
  }

  public static SecurityControls getInstance() {
    return instance;
  }

  private SecurityControls(Context context) {
    this.apkPath = context.getPackageCodePath();
    int random = getRandom();
    // Each check receives a fresh random value, and the flag is true only when the check returns a
    // value other than the one passed in.
    this.isDebuggable = EnvironmentCheck.checkDebuggableFlag(context, random) != random;
    random = getRandom();
    this.isSignedWithDebugKey = EnvironmentCheck.checkExpectedEntry(context, random) != random;
    random = getRandom();
    try {
      // Any Throwable from this check, errors included, aborts construction as an
      // IllegalStateException.
      this.isRunningInEmulator = EmulatorDetector.checkEnvironment(context, random) != random;
    } catch (Throwable e) {
      throw new IllegalStateException(e);
    }

    // When the app has no such class, securityController stays null and both detection switches
    // read as enabled.
    try {
      this.securityController = getSecurityControllerClass(context);
    }
    catch (ClassNotFoundException e) {
      // This class can be safely ignored
    }
  }

  /**
   * Rehashes the whole APK on every call instead of caching, and returns null if the file cannot
   * be read.
   */
  public String getBinaryHash() {
    return calculateBinaryHash();
  }

  public boolean isDebugDetectionEnabled() {
    return isDebugDetectionEnabled(securityController);
  }

  public boolean isRootDetectionEnabled() {
    return isRootDetectionEnabled(securityController);
  }

  /**
   * The checks short-circuit in order, so the live debugger check runs only when all three stored
   * flags are false.
   */
  public boolean isDebugEnabled() {
    return this.isDebuggable
        || this.isSignedWithDebugKey
        || this.isRunningInEmulator
        || isDebuggerConnected();
  }

  /**
   * True only when the controller class exists and both of its fields read false.
   */
  public boolean isRetrofitLogEnabled() {
    return !isDebugDetectionEnabled() && !isRootDetectionEnabled();
  }

  public boolean isDeviceRooted() {
    int random = getRandom();
    return RootDetector.detectRoot(random) != random;
  }

  private boolean isDebuggerConnected() {
    int random = getRandom();
    return EnvironmentCheck.checkRegistry(random) != random;
  }

  private Class getSecurityControllerClass(Context context) throws ClassNotFoundException {
    String className = context.getPackageName().concat(".").concat(CONTROLLER_CLASS);
    return Class.forName(className);
  }

  private boolean isDebugDetectionEnabled(Class securityController) {
    if (securityController != null) {
      try {
        Field debugDetection = securityController.getDeclaredField(CONTROLLER_DEBUG_FIELD);
        return (boolean) debugDetection.get(null);
      }
      catch (IllegalAccessException e) {
        // This exception can be safely ignored
      }
      catch (NoSuchFieldException e) {
        // This exception can be safely ignored
      }
    }
    // A missing or inaccessible field counts as detection enabled.
    return true;
  }

  private boolean isRootDetectionEnabled(Class securityController) {
    if (securityController != null) {
      try {
        Field rootDetection = securityController.getDeclaredField(CONTROLLER_ROOT_FIELD);
        return (boolean) rootDetection.get(null);
      }
      catch (IllegalAccessException e) {
        // This exception can be safely ignored
      }
      catch (NoSuchFieldException e) {
        // This exception can be safely ignored
      }
    }
    return true;
  }

  private String calculateBinaryHash() {
    try {
      final byte[] byteBuffer = new byte[8192];
      final MessageDigest md = MessageDigest.getInstance("SHA-256");

      final FileInputStream fis = new FileInputStream(new File(apkPath));

      int byteCount;
      try {
        // Reads in 8192-byte chunks until read returns -1 at end of file, feeding each chunk's
        // actual length to the digest.
        while ((byteCount = fis.read(byteBuffer)) > 0) {
          md.update(byteBuffer, 0, byteCount);
        }
      }
      finally {
        fis.close();
      }

      final byte[] digest = md.digest();
      // ClientSecretCryptoUtility uses this hex string as key input; the raw digest bytes are
      // wiped afterwards.
      final String digestHex = CipherUtils.toHex(digest);
      CipherUtils.wipe(digest);
      return digestHex;
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  private int getRandom() {
    Random r = new Random();
    return r.nextInt() + 1;
  }
}
