/*
 * Gson model of a transaction reply with an id, a message and a token. The type key maps to a
 * whole ClientSettings object, not a plain value, so its JSON must be an object.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class TransactionResponse {

  @SerializedName("transaction_id")
  private String transactionId;

  @SerializedName("message")
  private String message;

  @SerializedName("token")
  private String token;

  @SerializedName("type")
  private ClientSettings type;

  public final String getTransactionId() {
    return transactionId;
  }

  public final String getMessage() {
    return message;
  }

  public final String getToken() {
    return token;
  }

  public final ClientSettings getType() {
    return type;
  }
}
