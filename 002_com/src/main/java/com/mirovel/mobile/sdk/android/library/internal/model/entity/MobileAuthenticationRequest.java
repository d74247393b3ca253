/*
 * Gson target for an authentication request: transaction id, message, token and a nested
 * NotificationType that tells whether PIN or fingerprint confirmation is required.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import com.google.gson.annotations.SerializedName;

public class MobileAuthenticationRequest {

  @SerializedName("transaction_id")
  private String transactionId;

  @SerializedName("message")
  private String message;

  @SerializedName("token")
  private String token;

  @SerializedName("type")
  private NotificationType notificationType;


  /**
   * The empty constructor lets Gson create the instance; the fields stay null until Gson fills
   * them.
   */
  public MobileAuthenticationRequest() {
  }

  public String getTransactionId() {
    return transactionId;
  }

  public String getMessage() {
    return message;
  }

  public String getToken() {
    return token;
  }

  public NotificationType getNotificationType() {
    return notificationType;
  }
}
