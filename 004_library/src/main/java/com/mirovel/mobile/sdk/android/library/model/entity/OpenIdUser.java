package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The claims of the user's id_token, read with Gson.
 */
public class OpenIdUser {

    /**
     * Gson fills these fields by the JSON claim names; a claim absent from the token leaves its
     * field null.
     */
    @SerializedName("sub")
    private String subject;

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    public String getSubject() {
        return subject;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
