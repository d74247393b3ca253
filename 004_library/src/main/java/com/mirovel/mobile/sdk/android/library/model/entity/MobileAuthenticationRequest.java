/*
 * Gson target for a mobile authentication request: transaction id, message, token, and a nested
 * NotificationType under "type". There is no constructor or setter, so values come only from
 * deserialization.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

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
