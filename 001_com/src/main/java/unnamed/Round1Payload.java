/*
 * Gson-serializable mirror of Bouncy Castle's JPAKERound1Payload. fromPayload copies gx1, gx2 and
 * the two knowledge proofs into fields serialized as random_1, random_2, proof_random_1 and
 * proof_random_2. toPayload rebuilds the Bouncy Castle object from those fields. Both constructors
 * set flags to StatusCode.CODE_ONE.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

import org.bouncycastle.crypto.agreement.jpake.JPAKERound1Payload;

public class Round1Payload extends ParticipantPayload {

    @SerializedName("random_1")
    private BigInteger r1;

    @SerializedName("random_2")
    private BigInteger r2;

    @SerializedName("proof_random_1")
    private BigInteger[] pR1;

    @SerializedName("proof_random_2")
    private BigInteger[] pR2;

    /**
     * The proof arrays are stored as the references received.
     */
    private Round1Payload(final String participantId, final BigInteger r1, final BigInteger r2,
                          final BigInteger[] pR1, final BigInteger[] pR2) {
        super(participantId);
        this.r1 = r1;
        this.r2 = r2;
        this.pR1 = pR1;
        this.pR2 = pR2;
        this.flags = StatusCode.CODE_ONE;
    }

    /**
     * Used by Gson; all fields stay null until deserialization populates them.
     */
    public Round1Payload() {
        this.flags = StatusCode.CODE_ONE;
    }

    public final JPAKERound1Payload toPayload() {
        // Field order matters: r1 and r2 map back to gx1 and gx2, and pR1 and pR2 map back to the
        // proofs for x1 and x2.
        return new JPAKERound1Payload(this.getParticipantId(), this.r1, this.r2, this.pR1, this.pR2);
    }

    public static Round1Payload fromPayload(final JPAKERound1Payload payload) {
        return new Round1Payload(payload.getParticipantId(), payload.getGx1(), payload.getGx2(),
                payload.getKnowledgeProofForX1(), payload.getKnowledgeProofForX2());
    }
}
