/*
 * Lazily created, process-wide holder of one SecretHolder; initialize must run before getStorage,
 * which otherwise throws NullPointerException.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public final class ClientInstanceHolder {

  private static ClientInstanceHolder INSTANCE;

  private final SecretHolder storage = new SecretHolder();

  private ClientInstanceHolder() {
  }

  public static void initialize() {
    if (INSTANCE == null) {
      INSTANCE = new ClientInstanceHolder();
    }
  }

  public static SecretHolder getStorage() {
    return INSTANCE.storage;
  }
}
