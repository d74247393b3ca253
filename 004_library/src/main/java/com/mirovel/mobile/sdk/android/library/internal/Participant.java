/*
 * Gson base model that carries a participant id, plus a position that is never serialized.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

public abstract class Participant {

    @SerializedName("participant_id")
    private String participantId;

    //Use GSON to deserialize
    public Participant() {
    }

    public Participant(String participantId) {
        this.participantId = participantId;
    }

    /**
     * transient keeps Gson from reading or writing this field. It starts at 0, and since it is
     * package-private, only code in this package can set it.
     */
    transient int position;

    public final int getPosition() {
        return position;
    }

    public final String getParticipantId() {
        return participantId;
    }
}
