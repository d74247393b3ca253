/*
 * Holds one process-wide PayloadEncryptionModel; setInstance must run before
 * getPayloadEncryptionModel, and repeated setInstance calls keep the first instance.
 */
package com.mirovel.mobile.sdk.android.library.internal.model;

public class MirovelClientModelProvider {

  private static MirovelClientModelProvider instance;
  private final PayloadEncryptionModel payloadEncryptionModel;

  private MirovelClientModelProvider() {
    // Create new instances of all models
    this.payloadEncryptionModel = new PayloadEncryptionModel();
  }

  public static void setInstance() {
    if (instance == null) {
      instance = new MirovelClientModelProvider();
    }
  }

  public static PayloadEncryptionModel getPayloadEncryptionModel() {
    return instance.payloadEncryptionModel;
  }
}
