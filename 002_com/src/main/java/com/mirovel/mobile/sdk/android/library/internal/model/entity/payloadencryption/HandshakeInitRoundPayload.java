/*
 * Mirrors a J-PAKE round 1 payload in JSON form: random_1 and random_2 hold gx1 and gx2, and the
 * proof fields hold the knowledge proofs for x1 and x2. from and toBouncyCastleRound1Payload
 * convert in both directions using the same field order.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

import org.spongycastle.crypto.agreement.jpake.JPAKERound1Payload;

public class HandshakeInitRoundPayload extends AbstractHandshakePayload {

  @SerializedName("random_1")
  private BigInteger random1;

  @SerializedName("random_2")
  private BigInteger random2;

  @SerializedName("proof_random_1")
  private BigInteger[] proofRandom1;

  @SerializedName("proof_random_2")
  private BigInteger[] proofRandom2;

  /**
   * Arguments come as both randoms first, then both proofs; swapping them would pair each value
   * with the wrong proof.
   */
  public HandshakeInitRoundPayload(final String participantId, final BigInteger random1, final BigInteger random2, final BigInteger[] proofRandom1, final BigInteger[] proofRandom2) {
    super(participantId);
    this.random1 = random1;
    this.random2 = random2;
    this.proofRandom1 = proofRandom1;
    this.proofRandom2 = proofRandom2;
    this.status = HandshakeStatus.SUCCESS;
  }

  /**
   * Gson creates instances through this constructor before filling fields from JSON, so status
   * starts as SUCCESS.
   */
  public HandshakeInitRoundPayload() {
    this.status = HandshakeStatus.SUCCESS;
  }

  public BigInteger getRandom1() {
    return random1;
  }

  public BigInteger getRandom2() {
    return random2;
  }

  public BigInteger[] getProofRandom1() {
    return proofRandom1;
  }

  public BigInteger[] getProofRandom2() {
    return proofRandom2;
  }

  /**
   * Argument order must match the round 1 payload constructor: id, gx1, gx2, proof for x1, proof
   * for x2.
   */
  public JPAKERound1Payload toBouncyCastleRound1Payload() {
    return new JPAKERound1Payload(getParticipantId(), getRandom1(), getRandom2(), getProofRandom1(), getProofRandom2());
  }

  public static HandshakeInitRoundPayload from(final JPAKERound1Payload bcFirstRoundPayload) {
    return new HandshakeInitRoundPayload(
        bcFirstRoundPayload.getParticipantId(),
        bcFirstRoundPayload.getGx1(),
        bcFirstRoundPayload.getGx2(),
        bcFirstRoundPayload.getKnowledgeProofForX1(),
        bcFirstRoundPayload.getKnowledgeProofForX2());
  }
}
