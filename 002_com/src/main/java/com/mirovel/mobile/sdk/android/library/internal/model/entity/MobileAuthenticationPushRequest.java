/*
 * Reads a push message bundle whose "content" entry holds JSON text, and pulls out the transaction
 * id and the message from it.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileAuthenticationPushRequest {

  private String transactionId;
  private String message;

  public MobileAuthenticationPushRequest(final Bundle pushMessage) {
    try {
      // If the content is not valid JSON or a key is missing, the JSONException is caught and
      // printed. The getters then return null, or only the transaction id when just the message is
      // missing.
      final JSONObject messageContent = new JSONObject(pushMessage.getString("content"));
      transactionId = messageContent.getString("og_transaction_id");
      message = messageContent.getString("og_message");
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getTransactionId() {
    return transactionId;
  }

  public String getMessage() {
    return message;
  }
}
