/*
 * Gson base class holding a participant id serialized as participant_id. flags is transient, so
 * Gson skips it, and subclasses set it in their constructors.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public abstract class ParticipantPayload {

    @SerializedName("participant_id")
    private String participantId;
    transient int flags;

    public final int getFlags() {
        return flags;
    }

    public ParticipantPayload(final String participantId) {
        this.participantId = participantId;
    }

    /**
     * No-argument constructor for Gson; participantId stays null until deserialization fills it.
     */
    public ParticipantPayload() {
    }

    public final String getParticipantId() {
        return this.participantId;
    }
}
