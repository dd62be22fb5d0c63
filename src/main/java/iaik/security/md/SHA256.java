/*
 * Computes a 32-byte digest over 64-byte blocks. processBlock expands one block into a 64-word
 * schedule and folds it into the eight-word hashState through 64 rounds. finish feeds padding and
 * the big-endian bit length through engineUpdate, writes hashState out as 32 big-endian bytes, and
 * then resets. engineReset loads the fixed starting state and clears buffer and byteCount; the
 * constructor and finish both call it, so an instance can be reused after each digest. clone gives
 * a fresh instance the same buffer, byteCount and hashState so both can continue from the same
 * point.
 */
package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * This class implements the SHA-256 message digest.
 */
public class SHA256 extends BlockHashBase implements Cloneable {

  /**
   * Added one per round in processBlock, indexed by the round number r from 0 to 63, so the table
   * must keep exactly 64 entries.
   */
  private static final int[] ROUND_CONSTANTS = new int[]{ 1116352408, 1899447441, -1245643825,
      -373957723, 961987163, 1508970993, -1841331548, -1424204075, -670586216, 310598401,
      607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716, -459576895,
      -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986,
      -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993,
      338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051,
      -2117940946, -1838011259, -1564481375, -1474664885, -1035236496, -949202525, -778901479,
      -694614492, -200395387, 275423344, 430227734, 506948616, 659060556, 883997877, 958139571,
      1322822218, 1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872,
      -1866530822, -1538233109, -1090935817, -965641998 };

  /**
   * Holds W[0..63] for the block being processed. processBlock fills the first 16 from the block
   * and derives the other 48. Nothing here carries over between blocks, which is why clone does
   * not copy it.
   */
  private transient int[] messageSchedule = new int[64];
  
  /**
   * Scratch space for the 8-byte big-endian message length in bits; it is filled and consumed
   * within finish.
   */
  transient byte[] lengthBuffer = new byte[8];

    // the hash state
  private int[] hashState = new int[8];
    
  /**
   * Constructor.
   */
  public SHA256() {
    // 32 matches the number of bytes finish writes, and 64 matches the buffer length clone copies.
    // engineReset then loads the starting state.
    super("SHA256", 32, 64);
    engineReset();
  }


  @Override
  void processBlock(byte[] block, int offset) {

    // read the 16 big-endian words of the block into the message schedule
    for (int i = 0; i < 16; offset += 4, i++) {
      // Big-endian: the first byte becomes the top 8 bits. It needs no & 0xff because shifting by
      // 24 pushes its sign-extension bits out. For example, bytes 01 02 03 04 give 0x01020304.
      this.messageSchedule[i] = (block[offset]) << 24
          | ((block[offset + 1] & 0xff) << 16 
          | ((block[offset + 2] & 0xff) << 8)
          | ((block[offset + 3]) & 0xff));
    }
    // The 16 locals form a sliding window. When computing W[t], the local with index t mod 16
    // holds W[t-16] and is overwritten with W[t], so older words are read from locals rather than
    // from the array.
    int w0 = this.messageSchedule[0];
    int w1 = this.messageSchedule[1];
    int w2 = this.messageSchedule[2];
    int w3 = this.messageSchedule[3];
    int w4 = this.messageSchedule[4];
    int w5 = this.messageSchedule[5];
    int w6 = this.messageSchedule[6];
    int w7 = this.messageSchedule[7];
    int w8 = this.messageSchedule[8];
    int w9 = this.messageSchedule[9];
    int w10 = this.messageSchedule[10];
    int w11 = this.messageSchedule[11];
    int w12 = this.messageSchedule[12];
    int w13 = this.messageSchedule[13];
    int w14 = this.messageSchedule[14];
    int w15 = this.messageSchedule[15];

    // now calculate the remaining entries for the message schedule
    int i = 16;
    // Each pass derives 16 words, so three passes cover indices 16 to 63. x >>> n | x << (32-n) is
    // a rotate right by n, and int addition wraps mod 2^32.
    while (i < 64) {
      this.messageSchedule[i++] = w0 = w0 // W^{t-16}
          + w9 // W^{t-7}
          + ((w14 >>> 17 | w14 << 15) ^ (w14 >>> 19 | w14 << 13) ^ w14 >>> 10) // sigma_1(W^{t-2})
          + ((w1 >>> 7 | w1 << 25) ^ (w1 >>> 18 | w1 << 14) ^ w1 >>> 3); // sigma_0(W^{t-15})
      this.messageSchedule[i++] = w1 = w1 // W^{t-16}
          + w10 // W^{t-7}
          + ((w15 >>> 17 | w15 << 15) ^ (w15 >>> 19 | w15 << 13) ^ w15 >>> 10) // sigma_1(W^{t-2})
          + ((w2 >>> 7 | w2 << 25) ^ (w2 >>> 18 | w2 << 14) ^ w2 >>> 3); // sigma_0(W^{t-15})
      this.messageSchedule[i++] = w2 = w2 // W^{t-16}
          + w11 // W^{t-7}
          + ((w0 >>> 17 | w0 << 15) ^ (w0 >>> 19 | w0 << 13) ^ w0 >>> 10) // sigma_1(W^{t-2})
          + ((w3 >>> 7 | w3 << 25) ^ (w3 >>> 18 | w3 << 14) ^ w3 >>> 3); // sigma_0(W^{t-15})
      this.messageSchedule[i++] = w3 = w3 // W^{t-16}
          + w12 // W^{t-7}
          + ((w1 >>> 17 | w1 << 15) ^ (w1 >>> 19 | w1 << 13) ^ w1 >>> 10) // sigma_1(W^{t-2})
          + ((w4 >>> 7 | w4 << 25) ^ (w4 >>> 18 | w4 << 14) ^ w4 >>> 3); // sigma_0(W^{t-15})
      this.messageSchedule[i++] = w4 = w4 // W^{t-16}
          + w13 // W^{t-7}
          + ((w2 >>> 17 | w2 << 15) ^ (w2 >>> 19 | w2 << 13) ^ w2 >>> 10) // sigma_1(W^{t-2})
          + ((w5 >>> 7 | w5 << 25) ^ (w5 >>> 18 | w5 << 14) ^ w5 >>> 3); // sigma_0(W^{t-15})
      this.messageSchedule[i++] = w5 = w5 // W^{t-16}
          + w14 // W^{t-7}
          + ((w3 >>> 17 | w3 << 15) ^ (w3 >>> 19 | w3 << 13) ^ w3 >>> 10) // sigma_1(W^{t-2})
          + ((w6 >>> 7 | w6 << 25) ^ (w6 >>> 18 | w6 << 14) ^ w6 >>> 3); // sigma_0(W^{t-15})
      this.messageSchedule[i++] = w6 = w6 // W^{t-16}
          + w15 // W^{t-7}
          + ((w4 >>> 17 | w4 << 15) ^ (w4 >>> 19 | w4 << 13) ^ w4 >>> 10) // sigma_1(W^{t-2})
          + ((w7 >>> 7 | w7 << 25) ^ (w7 >>> 18 | w7 << 14) ^ w7 >>> 3); // sigma_0(W^{t-15})
      // From here on, W[t-7] is a word produced earlier in the same pass. For t = 23 in the first
      // pass, w0 already holds the new W[16].
      this.messageSchedule[i++] = w7 = w7 + w0
          + ((w5 >>> 17 | w5 << 15) ^ (w5 >>> 19 | w5 << 13) ^ w5 >>> 10)
          + ((w8 >>> 7 | w8 << 25) ^ (w8 >>> 18 | w8 << 14) ^ w8 >>> 3);
      this.messageSchedule[i++] = w8 = w8 + w1
          + ((w6 >>> 17 | w6 << 15) ^ (w6 >>> 19 | w6 << 13) ^ w6 >>> 10)
          + ((w9 >>> 7 | w9 << 25) ^ (w9 >>> 18 | w9 << 14) ^ w9 >>> 3);
      this.messageSchedule[i++] = w9 = w9 + w2
          + ((w7 >>> 17 | w7 << 15) ^ (w7 >>> 19 | w7 << 13) ^ w7 >>> 10)
          + ((w10 >>> 7 | w10 << 25) ^ (w10 >>> 18 | w10 << 14) ^ w10 >>> 3);
      this.messageSchedule[i++] = w10 = w10 + w3
          + ((w8 >>> 17 | w8 << 15) ^ (w8 >>> 19 | w8 << 13) ^ w8 >>> 10)
          + ((w11 >>> 7 | w11 << 25) ^ (w11 >>> 18 | w11 << 14) ^ w11 >>> 3);
      this.messageSchedule[i++] = w11 = w11 + w4
          + ((w9 >>> 17 | w9 << 15) ^ (w9 >>> 19 | w9 << 13) ^ w9 >>> 10)
          + ((w12 >>> 7 | w12 << 25) ^ (w12 >>> 18 | w12 << 14) ^ w12 >>> 3);
      this.messageSchedule[i++] = w12 = w12 + w5
          + ((w10 >>> 17 | w10 << 15) ^ (w10 >>> 19 | w10 << 13) ^ w10 >>> 10)
          + ((w13 >>> 7 | w13 << 25) ^ (w13 >>> 18 | w13 << 14) ^ w13 >>> 3);
      this.messageSchedule[i++] = w13 = w13 + w6
          + ((w11 >>> 17 | w11 << 15) ^ (w11 >>> 19 | w11 << 13) ^ w11 >>> 10)
          + ((w14 >>> 7 | w14 << 25) ^ (w14 >>> 18 | w14 << 14) ^ w14 >>> 3);
      this.messageSchedule[i++] = w14 = w14 + w7
          + ((w12 >>> 17 | w12 << 15) ^ (w12 >>> 19 | w12 << 13) ^ w12 >>> 10)
          + ((w15 >>> 7 | w15 << 25) ^ (w15 >>> 18 | w15 << 14) ^ w15 >>> 3);
      this.messageSchedule[i++] = w15 = w15 + w8
          + ((w13 >>> 17 | w13 << 15) ^ (w13 >>> 19 | w13 << 13) ^ w13 >>> 10)
          + ((w0 >>> 7 | w0 << 25) ^ (w0 >>> 18 | w0 << 14) ^ w0 >>> 3);

    }

    ////    
    // Now do the 64 compression rounds, eight per pass
    ////
    int t0 = this.hashState[0];
    // The working variables t0..t7 start from the current chaining state. Only t0 and t4 get new
    // values each round; the others shift down one place.
    int t1 = this.hashState[1];
    int t2 = this.hashState[2];
    int t3 = this.hashState[3];
    int t4 = this.hashState[4];
    int t5 = this.hashState[5];
    int t6 = this.hashState[6];
    int t7 = this.hashState[7];
    // r indexes both the schedule and the constants. Each pass runs rounds r to r+7.
    int r = 0;
    while (true) {
      // Temporary sum: the rotations of t4 by 6, 11 and 25, the bitwise choice of t5 or t6 under
      // t4, the round constant, the schedule word and t7. The w locals are no longer needed for
      // the schedule and are reused as scratch.
      w0 = ((t4 >>> 6 | t4 << 26) ^ (t4 >>> 11 | t4 << 21) ^ (t4 >>> 25 | t4 << 7))
          + (t4 & t5 ^ ~t4 & t6) + ROUND_CONSTANTS[r] + messageSchedule[r] + t7;
      t7 = t6;
      t6 = t5;
      t5 = t4;
      // The new t4 is the old t3 plus the temporary sum. The shifts above must come first so that
      // t5 receives the old t4.
      t4 = t3 + w0;
      // Adds the rotations of t0 by 2, 13 and 22 and the bitwise majority of t0, t1 and t2 to the
      // temporary sum. The result becomes the new t0 after the shifts below.
      w0 = ((t0 >>> 2 | t0 << 30) ^ (t0 >>> 13 | t0 << 19) ^ (t0 >>> 22 | t0 << 10))
          + (t0 & t1 ^ t0 & t2 ^ t1 & t2) + w0;
      t3 = t2;
      t2 = t1;
      t1 = t0;
      t0 = w0;
      // The same round is repeated for r + 1 through r + 7. The eight copies differ only in the
      // offset and in which scratch local they use.
      w1 = ((t4 >>> 6 | t4 << 26) ^ (t4 >>> 11 | t4 << 21) ^ (t4 >>> 25 | t4 << 7))
          + (t4 & t5 ^ ~t4 & t6) + ROUND_CONSTANTS[r + 1] + messageSchedule[r + 1] + t7;
      t7 = t6;
      t6 = t5;
      t5 = t4;
      t4 = t3 + w1;
      w1 = ((t0 >>> 2 | t0 << 30) ^ (t0 >>> 13 | t0 << 19) ^ (t0 >>> 22 | t0 << 10))
          + (t0 & t1 ^ t0 & t2 ^ t1 & t2) + w1;
      t3 = t2;
      t2 = t1;
      t1 = t0;
      t0 = w1;
      w2 = ((t4 >>> 6 | t4 << 26) ^ (t4 >>> 11 | t4 << 21) ^ (t4 >>> 25 | t4 << 7))
          + (t4 & t5 ^ ~t4 & t6) + ROUND_CONSTANTS[r + 2] + messageSchedule[r + 2] + t7;
      t7 = t6;
      t6 = t5;
      t5 = t4;
      t4 = t3 + w2;
      w2 = ((t0 >>> 2 | t0 << 30) ^ (t0 >>> 13 | t0 << 19) ^ (t0 >>> 22 | t0 << 10))
          + (t0 & t1 ^ t0 & t2 ^ t1 & t2) + w2;
      t3 = t2;
      t2 = t1;
      t1 = t0;
      t0 = w2;
      w3 = ((t4 >>> 6 | t4 << 26) ^ (t4 >>> 11 | t4 << 21) ^ (t4 >>> 25 | t4 << 7))
          + (t4 & t5 ^ ~t4 & t6) + ROUND_CONSTANTS[r + 3] + messageSchedule[r + 3] + t7;
      t7 = t6;
      t6 = t5;
      t5 = t4;
      t4 = t3 + w3;
      w3 = ((t0 >>> 2 | t0 << 30) ^ (t0 >>> 13 | t0 << 19) ^ (t0 >>> 22 | t0 << 10))
          + (t0 & t1 ^ t0 & t2 ^ t1 & t2) + w3;
      t3 = t2;
      t2 = t1;
      t1 = t0;
      t0 = w3;
      w4 = ((t4 >>> 6 | t4 << 26) ^ (t4 >>> 11 | t4 << 21) ^ (t4 >>> 25 | t4 << 7))
          + (t4 & t5 ^ ~t4 & t6) + ROUND_CONSTANTS[r + 4] + messageSchedule[r + 4] + t7;
      t7 = t6;
      t6 = t5;
      t5 = t4;
      t4 = t3 + w4;
      w4 = ((t0 >>> 2 | t0 << 30) ^ (t0 >>> 13 | t0 << 19) ^ (t0 >>> 22 | t0 << 10))
          + (t0 & t1 ^ t0 & t2 ^ t1 & t2) + w4;
      t3 = t2;
      t2 = t1;
      t1 = t0;
      t0 = w4;
      w5 = ((t4 >>> 6 | t4 << 26) ^ (t4 >>> 11 | t4 << 21) ^ (t4 >>> 25 | t4 << 7))
          + (t4 & t5 ^ ~t4 & t6) + ROUND_CONSTANTS[r + 5] + messageSchedule[r + 5] + t7;
      t7 = t6;
      t6 = t5;
      t5 = t4;
      t4 = t3 + w5;
      w5 = ((t0 >>> 2 | t0 << 30) ^ (t0 >>> 13 | t0 << 19) ^ (t0 >>> 22 | t0 << 10))
          + (t0 & t1 ^ t0 & t2 ^ t1 & t2) + w5;
      t3 = t2;
      t2 = t1;
      t1 = t0;
      t0 = w5;
      w6 = ((t4 >>> 6 | t4 << 26) ^ (t4 >>> 11 | t4 << 21) ^ (t4 >>> 25 | t4 << 7))
          + (t4 & t5 ^ ~t4 & t6) + ROUND_CONSTANTS[r + 6] + messageSchedule[r + 6] + t7;
      t7 = t6;
      t6 = t5;
      t5 = t4;
      t4 = t3 + w6;
      w6 = ((t0 >>> 2 | t0 << 30) ^ (t0 >>> 13 | t0 << 19) ^ (t0 >>> 22 | t0 << 10))
          + (t0 & t1 ^ t0 & t2 ^ t1 & t2) + w6;
      t3 = t2;
      t2 = t1;
      t1 = t0;
      t0 = w6;
      w7 = ((t4 >>> 6 | t4 << 26) ^ (t4 >>> 11 | t4 << 21) ^ (t4 >>> 25 | t4 << 7))
          + (t4 & t5 ^ ~t4 & t6) + ROUND_CONSTANTS[r + 7] + messageSchedule[r + 7] + t7;
      t7 = t6;
      t6 = t5;
      t5 = t4;
      t4 = t3 + w7;
      w7 = ((t0 >>> 2 | t0 << 30) ^ (t0 >>> 13 | t0 << 19) ^ (t0 >>> 22 | t0 << 10))
          + (t0 & t1 ^ t0 & t2 ^ t1 & t2) + w7;
      t3 = t2;
      t2 = t1;
      t1 = t0;
      t0 = w7;
      r += 8;
      // r takes the values 8, 16, ..., 64 here. Stopping only once r exceeds 56 lets the last pass
      // run at r = 56, covering rounds 56 to 63, for eight passes in all.
      if (r > 56) {
        break;
      }
    }

    // Feed-forward: the block's result is added to the previous state rather than replacing it,
    // using wrap-around int addition.
    this.hashState[0] = t0 + this.hashState[0];
    this.hashState[1] = t1 + this.hashState[1];
    this.hashState[2] = t2 + this.hashState[2];
    this.hashState[3] = t3 + this.hashState[3];
    this.hashState[4] = t4 + this.hashState[4];
    this.hashState[5] = t5 + this.hashState[5];
    this.hashState[6] = t6 + this.hashState[6];
    this.hashState[7] = t7 + this.hashState[7];
  }


  @Override
  void finish(byte[] bytes, int offset) {
    // Message length in bits, read from byteCount before any padding is fed in. For example, 3
    // bytes give 24, stored big-endian so that lengthBuffer[7] is 24 and the other seven bytes are
    // 0.
    long length = super.byteCount << 3;
    for (int i = 0; i < 8; ++i) {
      this.lengthBuffer[7 - i] = (byte) (length >>> (8 * i));
    }

    // Pads the total to 56 mod 64 so the 8 length bytes end a block. eVal 3 pads 53 (3+53+8=64);
    // eVal 60 pads 60 (60+60+8=128); eVal 56 takes the second branch and pads 64 (56+64+8=128).
    int eVal = (int) (super.byteCount & 63L);
    int padLength = eVal < 56 ? 56 - eVal : 120 - eVal;
    engineUpdate(PADDING, 0, padLength);
    engineUpdate(this.lengthBuffer, 0, 8);
    // Writes the eight state words as 32 big-endian bytes starting at offset, so the caller must
    // supply that much room. The cast to byte keeps only the low 8 bits, so using >> instead of
    // >>> makes no difference.
    for (int i = 0, target = 0; i < 32; i += 4) {
      bytes[target + offset] = (byte) (this.hashState[i / 4] >> 24);
      bytes[target + offset + 1] = (byte) (this.hashState[i / 4] >> 16);
      bytes[target + offset + 2] = (byte) (this.hashState[i / 4] >> 8);
      bytes[target + offset + 3] = (byte) this.hashState[i / 4];
      target += 4;
    }

    // now, we are done
    engineReset();
  }


  @Override
  public Object clone() {
    // The new instance comes back already reset. Copying buffer, byteCount and hashState then
    // gives it the same progress. messageSchedule and lengthBuffer are refilled before each use,
    // so they need no copy.
    SHA256 result = new SHA256();
    System.arraycopy(this.buffer, 0, result.buffer, 0, 64);
    result.byteCount = this.byteCount;

    System.arraycopy(this.hashState, 0, result.hashState, 0, this.hashState.length);
    return result;
  }


  /**
   * Resets the hash's states.
   */
  @Override
  public void engineReset() {
    // Fixed starting chaining values; every message begins from these.
    hashState[0] = 0x6a09e667;
    hashState[1] = 0xbb67ae85;
    hashState[2] = 0x3c6ef372;
    hashState[3] = 0xa54ff53a;
    hashState[4] = 0x510e527f;
    hashState[5] = 0x9b05688c;
    hashState[6] = 0x1f83d9ab;
    hashState[7] = 0x5be0cd19;

    // Clears any partial block left in buffer and sets the byte count to zero, so the next message
    // starts empty.
    CryptoUtils.zeroBlock(this.buffer);
    this.byteCount = 0L;
  }

}
