/*
 * A JSON-serialized participant message carrying J-PAKE round values, mapped to and from the
 * Spongycastle round payload types. Both constructors set position to StatusCodes.VALUE_1. Round
 * two fills random and proof, and round three reads macTag.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

import org.spongycastle.crypto.agreement.jpake.JPAKERound2Payload;
import org.spongycastle.crypto.agreement.jpake.JPAKERound3Payload;

public class JpakePayload extends Participant {
  @SerializedName("random")
  private BigInteger random;
  @SerializedName("proof")
  private BigInteger[] proof;
  @SerializedName("mac_tag")
  private BigInteger macTag;

  private JpakePayload(String participantId, BigInteger gx, BigInteger[] barProof) {
    super(participantId);
    this.random = gx;
    this.proof = barProof;
    this.position = StatusCodes.VALUE_1;
  }

  public JpakePayload() {
    // Provides a no-argument constructor for deserialization, yet still sets the same position
    // value as the private constructor.
    this.position = StatusCodes.VALUE_1;
  }

  public final JPAKERound2Payload toRoundTwoPayload() {
    // Uses the participant id from the Participant superclass together with this object's random
    // and proof values.
    return new JPAKERound2Payload(getParticipantId(), random, proof);
  }

  public final JPAKERound3Payload toRoundThreePayload() {
    return new JPAKERound3Payload(getParticipantId(), macTag);
  }

  /**
   * Copies A into random and the knowledge proof for x2*s into proof. macTag stays null, so
   * calling toRoundThreePayload on the result passes a null MAC.
   */
  public static JpakePayload fromRoundTwoPayload(final JPAKERound2Payload toRoundTwoPayload) {
    return new JpakePayload(toRoundTwoPayload.getParticipantId(),
        toRoundTwoPayload.getA(), toRoundTwoPayload.getKnowledgeProofForX2s());
  }
}
