/*
 * Reply envelope that adds the HTTP status code, read by Gson from "status", to the inherited
 * headers and body.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

public class ResponseData extends RequestData {

    @SerializedName("status")
    private int status;

    public final int getStatus() {
        return status;
    }
}
