/*
 * Gson model of PIN rules read from JSON: a black list of strings, a maximum count of similar
 * digits, and whether sequences are allowed.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class PinPolicy {

    // Not used yet.
    @SerializedName("name")
    private String name;

    @SerializedName("black_list")
    private List<String> blackList;

    /**
     * The field is boxed, so an absent value stays null instead of becoming 0.
     */
    @SerializedName("max_similar_digits")
    private Integer maxSimilarDigits;

    /**
     * The field is primitive, so an absent value reads as false.
     */
    @SerializedName("sequences_allowed")
    private boolean sequencesAllowed;

    public List<String> getBlackList() {
        return blackList;
    }

    public Integer getMaxSimilarDigits() {
        return maxSimilarDigits;
    }

    public boolean isSequencesAllowed() {
        return sequencesAllowed;
    }
}
