package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped payload; fields stay null when the JSON omits them. profileId is populated but has
 * no getter.
 */
public class TransactionMessage {

    @SerializedName("transaction_id") private String transactionId;
    @SerializedName("message") private String message;
    @SerializedName("profile_id") private String profileId;
    @SerializedName("token") private String token;
    @SerializedName("type") private MessageType type;

    /**
     * The transaction ID.
     */
    public final String getTransactionId() {
        return transactionId;
    }

    /**
     * The message itself.
     */
    public final String getMessage() {
        return message;
    }

    /**
     * The token of the transaction.
     */
    public final String getToken() {
        return token;
    }

    /**
     * This object holds information about the message type.
     */
    public final MessageType getType() {
        return type;
    }
}
