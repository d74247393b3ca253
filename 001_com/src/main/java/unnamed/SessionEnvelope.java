/*
 * Gson-serialized wrapper that pairs a session id with one typed participant payload; the
 * no-argument constructor leaves both fields null so they can be filled by deserialization.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public final class SessionEnvelope<T extends ParticipantPayload> {

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("payload")
    private T payload;

    public SessionEnvelope(final String sessionId, final T payload) {
        this.payload = payload;
        this.sessionId = sessionId;
    }

    public SessionEnvelope() {
    }

}
