/*
 * Carries JPAKE round 2 and round 3 data as a Gson-serialized payload and converts it to and from
 * Bouncy Castle's round payload objects. Both constructors set flags to StatusCode.CODE_ONE. The
 * round 2 factory copies the participant id, the A value and the knowledge proofs, while macTag is
 * filled only by deserialization and read by toRound3Payload.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

import org.bouncycastle.crypto.agreement.jpake.JPAKERound2Payload;
import org.bouncycastle.crypto.agreement.jpake.JPAKERound3Payload;

/**
 * Messages exchanged during JPAKE key exchange.
 */
public class JpakeMessage extends ParticipantPayload {

    @SerializedName("random")
    private BigInteger random;

    @SerializedName("proof")
    private BigInteger[] proofs;

    @SerializedName("mac_tag")
    private BigInteger macTag;

    private JpakeMessage(final String participantId, final BigInteger random, final BigInteger[] knowledgeProofs) {
        super(participantId);
        this.random = random;
        this.proofs = knowledgeProofs;
        this.flags = StatusCode.CODE_ONE;
    }

    public JpakeMessage() {
        this.flags = StatusCode.CODE_ONE;
    }

    public final JPAKERound2Payload toRound2Payload() {
        return new JPAKERound2Payload(getParticipantId(), random, proofs);
    }

    public final JPAKERound3Payload toRound3Payload() {
        // macTag is null unless the message was deserialized with a "mac_tag" field, because no
        // constructor sets it.
        return new JPAKERound3Payload(getParticipantId(), macTag);
    }

    public static JpakeMessage fromRound2Payload(final JPAKERound2Payload round2Payload) {
        return new JpakeMessage(round2Payload.getParticipantId(), round2Payload.getA(), round2Payload.getKnowledgeProofForX2s());
    }

}
