/*
 * Carries J-PAKE round 2 values, and optionally the round 3 MAC tag, between JSON and the Spongy
 * Castle payload types. The from factories and the to methods map the same fields in both
 * directions: A to random, the x2s knowledge proof to proof, and the tag to macTag. Every
 * constructor sets status to SUCCESS.
 */
package com.mirovel.mobile.sdk.android.library.internal.model.entity.payloadencryption;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

import org.spongycastle.crypto.agreement.jpake.JPAKERound2Payload;
import org.spongycastle.crypto.agreement.jpake.JPAKERound3Payload;

public class HandshakeFinishRoundPayload extends AbstractHandshakePayload {

  @SerializedName("random")
  private BigInteger random;

  @SerializedName("proof")
  private BigInteger[] proof;

  /**
   * Null unless set by the four-argument constructor or by the from overload that takes a tag.
   */
  @SerializedName("mac_tag")
  private BigInteger macTag;

  public HandshakeFinishRoundPayload(final String participantId, final BigInteger random, final BigInteger[] proof) {
    super(participantId);
    this.random = random;
    this.proof = proof;
    this.status = HandshakeStatus.SUCCESS;
  }

  public HandshakeFinishRoundPayload(final String participantId, final BigInteger random, final BigInteger[] proof, final BigInteger macTag) {
    super(participantId);
    this.random = random;
    this.proof = proof;
    this.macTag = macTag;
    this.status = HandshakeStatus.SUCCESS;
  }

  /**
   * Gson uses this no-arg constructor when it builds an instance from JSON, so parsed payloads
   * also report SUCCESS even though status is never on the wire.
   */
  public HandshakeFinishRoundPayload() {
    this.status = HandshakeStatus.SUCCESS;
  }

  public BigInteger getMacTag() {
    return macTag;
  }

  public BigInteger getRandom() {
    return random;
  }

  public BigInteger[] getProof() {
    return proof;
  }

  public JPAKERound2Payload toBouncyCastleRound2Payload() {
    return new JPAKERound2Payload(getParticipantId(), getRandom(), getProof());
  }

  /**
   * Reads only the participant id and macTag; random and proof play no part in round 3.
   */
  public JPAKERound3Payload toBouncyCastleRound3Payload() {
    return new JPAKERound3Payload(getParticipantId(), getMacTag());
  }

  public static HandshakeFinishRoundPayload from(final JPAKERound2Payload bcSecondRoundPayload) {
    return new HandshakeFinishRoundPayload(
        bcSecondRoundPayload.getParticipantId(),
        bcSecondRoundPayload.getA(),
        bcSecondRoundPayload.getKnowledgeProofForX2s());
  }

  public static HandshakeFinishRoundPayload from(final JPAKERound2Payload bcSecondRoundPayload, final BigInteger macTag) {
    return new HandshakeFinishRoundPayload(
        bcSecondRoundPayload.getParticipantId(),
        bcSecondRoundPayload.getA(),
        bcSecondRoundPayload.getKnowledgeProofForX2s(),
        macTag);
  }
}
