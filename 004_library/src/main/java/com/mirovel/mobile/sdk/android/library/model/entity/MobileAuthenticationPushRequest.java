/*
 * Extracts a transaction id and a message from a push payload Bundle whose "content" entry is a
 * JSON string.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileAuthenticationPushRequest {

  private static final String TAG = "MobileAuthenticationRequest";
  private String transactionId;
  private String message;

  public MobileAuthenticationPushRequest(Bundle pushMessage) {
    try {
      // getString throws JSONException when a key is missing, so fields read before the failure
      // keep their values. For example, content with og_transaction_id but no og_message leaves
      // the id set and the message null.
      final JSONObject messageContent = new JSONObject(pushMessage.getString("content"));
      this.transactionId = messageContent.getString("og_transaction_id");
      this.message = messageContent.getString("og_message");
    } catch (JSONException e) {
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
