package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * SHA class implements the SHA-1 message digest algorithm (160 bit digest).
 *
 */
public class SHA extends BlockHashBase
                 implements Cloneable
{

  /**
   * Creates a new SHA message digest object and puts it into its initial state.
   */
  public SHA() {
    // 20 matches the bytes written by finish, and 64 matches the block length copied in clone.
    super("SHA", 20, 64);
    // This runs after this class's field initializers, so state and the other arrays already exist
    // here.
    engineReset();
  }

  /**
   * Computes a five word message digest (160 bit digest) for the data in a specified block.
   * In the process, the digest is initialized from the contents of array "state"
   * and updated with the data from array "block".
   * @param block array of 64 bytes of data.
   * @param blockOffset the offset into array "block" to start from.
   */
  @Override
  void transform (byte[] block, int blockOffset) {
    // Loads the 16 words big-endian: the byte at blockOffset becomes the high byte. The caller
    // must supply 64 readable bytes from blockOffset.
    for (int t=0; t<16; t++, blockOffset+=4)
      schedule[t] = (block[blockOffset+3] & 0xFF) |
      ((block[blockOffset+2] & 0xFF) << 8) |
      ((block[blockOffset+1] & 0xFF) << 16) |
      ((block[blockOffset  ] & 0xFF) << 24);


    int s0 = schedule[0];
    int s1 = schedule[1];
    int s2 = schedule[2];
    int s3 = schedule[3];
    int s4 = schedule[4];
    int s5 = schedule[5];
    int s6 = schedule[6];
    int s7 = schedule[7];
    int s8 = schedule[8];
    int s9 = schedule[9];
    int s10 = schedule[10];
    int s11 = schedule[11];
    int s12 = schedule[12];
    int s13 = schedule[13];
    int s14 = schedule[14];
    int s15 = schedule[15];

    // expand the schedule to 80 words: w[t] = rotl1(w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16])
    int s = 16;
    // The locals s0..s15 form a 16-word ring. s(t mod 16) holds w[t-16] and is overwritten with
    // w[t]. For t=16, w[13], w[8], w[2] and w[0] are s13, s8, s2 and s0. All 80 schedule entries
    // are rewritten on every call, so no earlier block leaks in.
    int temp = s0 ^ s13 ^ s8 ^ s2;
    schedule[s++] = s0 = (temp << 1) | (temp >>> 31);
    temp = s1 ^ s14 ^ s9 ^ s3;
    schedule[s++] = s1 = (temp << 1) | (temp >>> 31);
    temp = s2 ^ s15 ^ s10 ^ s4;
    schedule[s++] = s2 = (temp << 1) | (temp >>> 31);
    temp = s3 ^ s0 ^ s11 ^ s5;
    schedule[s++] = s3 = (temp << 1) | (temp >>> 31);
    temp = s4 ^ s1 ^ s12 ^ s6;
    schedule[s++] = s4 = (temp << 1) | (temp >>> 31);
    temp = s5 ^ s2 ^ s13 ^ s7;
    schedule[s++] = s5 = (temp << 1) | (temp >>> 31);
    temp = s6 ^ s3 ^ s14 ^ s8;
    schedule[s++] = s6 = (temp << 1) | (temp >>> 31);
    temp = s7 ^ s4 ^ s15 ^ s9;
    schedule[s++] = s7 = (temp << 1) | (temp >>> 31);
    temp = s8 ^ s5 ^ s0 ^ s10;
    schedule[s++] = s8 = (temp << 1) | (temp >>> 31);
    temp = s9 ^ s6 ^ s1 ^ s11;
    schedule[s++] = s9 = (temp << 1) | (temp >>> 31);
    temp = s10 ^ s7 ^ s2 ^ s12;
    schedule[s++] = s10 = (temp << 1) | (temp >>> 31);
    temp = s11 ^ s8 ^ s3 ^ s13;
    schedule[s++] = s11 = (temp << 1) | (temp >>> 31);
    temp = s12 ^ s9 ^ s4 ^ s14;
    schedule[s++] = s12 = (temp << 1) | (temp >>> 31);
    temp = s13 ^ s10 ^ s5 ^ s15;
    schedule[s++] = s13 = (temp << 1) | (temp >>> 31);
    temp = s14 ^ s11 ^ s6 ^ s0;
    schedule[s++] = s14 = (temp << 1) | (temp >>> 31);
    temp = s15 ^ s12 ^ s7 ^ s1;
    schedule[s++] = s15 = (temp << 1) | (temp >>> 31);
    temp = s0 ^ s13 ^ s8 ^ s2;
    schedule[s++] = s0 = (temp << 1) | (temp >>> 31);
    temp = s1 ^ s14 ^ s9 ^ s3;
    schedule[s++] = s1 = (temp << 1) | (temp >>> 31);
    temp = s2 ^ s15 ^ s10 ^ s4;
    schedule[s++] = s2 = (temp << 1) | (temp >>> 31);
    temp = s3 ^ s0 ^ s11 ^ s5;
    schedule[s++] = s3 = (temp << 1) | (temp >>> 31);
    temp = s4 ^ s1 ^ s12 ^ s6;
    schedule[s++] = s4 = (temp << 1) | (temp >>> 31);
    temp = s5 ^ s2 ^ s13 ^ s7;
    schedule[s++] = s5 = (temp << 1) | (temp >>> 31);
    temp = s6 ^ s3 ^ s14 ^ s8;
    schedule[s++] = s6 = (temp << 1) | (temp >>> 31);
    temp = s7 ^ s4 ^ s15 ^ s9;
    schedule[s++] = s7 = (temp << 1) | (temp >>> 31);
    temp = s8 ^ s5 ^ s0 ^ s10;
    schedule[s++] = s8 = (temp << 1) | (temp >>> 31);
    temp = s9 ^ s6 ^ s1 ^ s11;
    schedule[s++] = s9 = (temp << 1) | (temp >>> 31);
    temp = s10 ^ s7 ^ s2 ^ s12;
    schedule[s++] = s10 = (temp << 1) | (temp >>> 31);
    temp = s11 ^ s8 ^ s3 ^ s13;
    schedule[s++] = s11 = (temp << 1) | (temp >>> 31);
    temp = s12 ^ s9 ^ s4 ^ s14;
    schedule[s++] = s12 = (temp << 1) | (temp >>> 31);
    temp = s13 ^ s10 ^ s5 ^ s15;
    schedule[s++] = s13 = (temp << 1) | (temp >>> 31);
    temp = s14 ^ s11 ^ s6 ^ s0;
    schedule[s++] = s14 = (temp << 1) | (temp >>> 31);
    temp = s15 ^ s12 ^ s7 ^ s1;
    schedule[s++] = s15 = (temp << 1) | (temp >>> 31);
    temp = s0 ^ s13 ^ s8 ^ s2;
    schedule[s++] = s0 = (temp << 1) | (temp >>> 31);
    temp = s1 ^ s14 ^ s9 ^ s3;
    schedule[s++] = s1 = (temp << 1) | (temp >>> 31);
    temp = s2 ^ s15 ^ s10 ^ s4;
    schedule[s++] = s2 = (temp << 1) | (temp >>> 31);
    temp = s3 ^ s0 ^ s11 ^ s5;
    schedule[s++] = s3 = (temp << 1) | (temp >>> 31);
    temp = s4 ^ s1 ^ s12 ^ s6;
    schedule[s++] = s4 = (temp << 1) | (temp >>> 31);
    temp = s5 ^ s2 ^ s13 ^ s7;
    schedule[s++] = s5 = (temp << 1) | (temp >>> 31);
    temp = s6 ^ s3 ^ s14 ^ s8;
    schedule[s++] = s6 = (temp << 1) | (temp >>> 31);
    temp = s7 ^ s4 ^ s15 ^ s9;
    schedule[s++] = s7 = (temp << 1) | (temp >>> 31);
    temp = s8 ^ s5 ^ s0 ^ s10;
    schedule[s++] = s8 = (temp << 1) | (temp >>> 31);
    temp = s9 ^ s6 ^ s1 ^ s11;
    schedule[s++] = s9 = (temp << 1) | (temp >>> 31);
    temp = s10 ^ s7 ^ s2 ^ s12;
    schedule[s++] = s10 = (temp << 1) | (temp >>> 31);
    temp = s11 ^ s8 ^ s3 ^ s13;
    schedule[s++] = s11 = (temp << 1) | (temp >>> 31);
    temp = s12 ^ s9 ^ s4 ^ s14;
    schedule[s++] = s12 = (temp << 1) | (temp >>> 31);
    temp = s13 ^ s10 ^ s5 ^ s15;
    schedule[s++] = s13 = (temp << 1) | (temp >>> 31);
    temp = s14 ^ s11 ^ s6 ^ s0;
    schedule[s++] = s14 = (temp << 1) | (temp >>> 31);
    temp = s15 ^ s12 ^ s7 ^ s1;
    schedule[s++] = s15 = (temp << 1) | (temp >>> 31);
    temp = s0 ^ s13 ^ s8 ^ s2;
    schedule[s++] = s0 = (temp << 1) | (temp >>> 31);
    temp = s1 ^ s14 ^ s9 ^ s3;
    schedule[s++] = s1 = (temp << 1) | (temp >>> 31);
    temp = s2 ^ s15 ^ s10 ^ s4;
    schedule[s++] = s2 = (temp << 1) | (temp >>> 31);
    temp = s3 ^ s0 ^ s11 ^ s5;
    schedule[s++] = s3 = (temp << 1) | (temp >>> 31);
    temp = s4 ^ s1 ^ s12 ^ s6;
    schedule[s++] = s4 = (temp << 1) | (temp >>> 31);
    temp = s5 ^ s2 ^ s13 ^ s7;
    schedule[s++] = s5 = (temp << 1) | (temp >>> 31);
    temp = s6 ^ s3 ^ s14 ^ s8;
    schedule[s++] = s6 = (temp << 1) | (temp >>> 31);
    temp = s7 ^ s4 ^ s15 ^ s9;
    schedule[s++] = s7 = (temp << 1) | (temp >>> 31);
    temp = s8 ^ s5 ^ s0 ^ s10;
    schedule[s++] = s8 = (temp << 1) | (temp >>> 31);
    temp = s9 ^ s6 ^ s1 ^ s11;
    schedule[s++] = s9 = (temp << 1) | (temp >>> 31);
    temp = s10 ^ s7 ^ s2 ^ s12;
    schedule[s++] = s10 = (temp << 1) | (temp >>> 31);
    temp = s11 ^ s8 ^ s3 ^ s13;
    schedule[s++] = s11 = (temp << 1) | (temp >>> 31);
    temp = s12 ^ s9 ^ s4 ^ s14;
    schedule[s++] = s12 = (temp << 1) | (temp >>> 31);
    temp = s13 ^ s10 ^ s5 ^ s15;
    schedule[s++] = s13 = (temp << 1) | (temp >>> 31);
    temp = s14 ^ s11 ^ s6 ^ s0;
    schedule[s++] = s14 = (temp << 1) | (temp >>> 31);
    temp = s15 ^ s12 ^ s7 ^ s1;
    schedule[s++] = s15 = (temp << 1) | (temp >>> 31);

    int a = state[0];
    int b = state[1];
    int c = state[2];
    int d = state[3];
    int e = state[4];

    // Six rounds per iteration shift the roles of the working variables by one;
    // the assignments at the end of each loop body restore them for the next iteration.
    for (s=0; s<18; s+=6) {
        // d^(b&(c^d)) selects c where b has a 1 bit and d where it has a 0 bit. Each line also
        // rotates the old b left by 30, which matches the rotate in the standard round.
        e+=((a<<5)|(a>>>27))+(d^(b&(c^d)))+schedule[s]+0x5A827999;b=(b<<30)|(b>>>2);
        d+=((e<<5)|(e>>>27))+(c^(a&(b^c)))+schedule[s+1]+0x5A827999;a=(a<<30)|(a>>>2);
        c+=((d<<5)|(d>>>27))+(b^(e&(a^b)))+schedule[s+2]+0x5A827999;e=(e<<30)|(e>>>2);
        b+=((c<<5)|(c>>>27))+(a^(d&(e^a)))+schedule[s+3]+0x5A827999;d=(d<<30)|(d>>>2);
        a+=((b<<5)|(b>>>27))+(e^(c&(d^e)))+schedule[s+4]+0x5A827999;c=(c<<30)|(c>>>2);
        e+=((a<<5)|(a>>>27))+(d^(b&(c^d)))+schedule[s+5]+0x5A827999;b=(b<<30)|(b>>>2);
        temp=e;e=d;d=c;c=b;b=a;a=temp;
    }
    // Rounds 18 and 19 are unrolled outside the loop because 20 is not a multiple of 6. The loop
    // covers only rounds 0 to 17.
    e+=((a<<5)|(a>>>27))+(d^(b&(c^d)))+schedule[18]+0x5A827999;b=(b<<30)|(b>>>2);
    d+=((e<<5)|(e>>>27))+(c^(a&(b^c)))+schedule[19]+0x5A827999;a=(a<<30)|(a>>>2);
    // two further rounds shift the roles by three
    temp=a;a=d;d=b;b=e;e=c;c=temp;

    for(s=20;s<38;s+=6) {
        e+=((a<<5)|(a>>>27))+(b^c^d)+schedule[s]+0x6ED9EBA1;b=(b<<30)|(b>>>2);
        d+=((e<<5)|(e>>>27))+(a^b^c)+schedule[s+1]+0x6ED9EBA1;a=(a<<30)|(a>>>2);
        c+=((d<<5)|(d>>>27))+(e^a^b)+schedule[s+2]+0x6ED9EBA1;e=(e<<30)|(e>>>2);
        b+=((c<<5)|(c>>>27))+(d^e^a)+schedule[s+3]+0x6ED9EBA1;d=(d<<30)|(d>>>2);
        a+=((b<<5)|(b>>>27))+(c^d^e)+schedule[s+4]+0x6ED9EBA1;c=(c<<30)|(c>>>2);
        e+=((a<<5)|(a>>>27))+(b^c^d)+schedule[s+5]+0x6ED9EBA1;b=(b<<30)|(b>>>2);
        temp=e;e=d;d=c;c=b;b=a;a=temp;
    }
    e+=((a<<5)|(a>>>27))+(b^c^d)+schedule[38]+0x6ED9EBA1;b=(b<<30)|(b>>>2);
    d+=((e<<5)|(e>>>27))+(a^b^c)+schedule[39]+0x6ED9EBA1;a=(a<<30)|(a>>>2);
    // Same three-place role shift as after round 19, so the next group starts with a..e in their
    // usual roles.
    temp=a;a=d;d=b;b=e;e=c;c=temp;

    for(s=40;s<58;s+=6) {
        // (b&(c|d))|(c&d) is the bitwise majority of b, c and d. The constant -0x70E44324 is the
        // same 32-bit value as 0x8F1BBCDC.
        e+=((a<<5)|(a>>>27))+((b&(c|d))|(c&d))+schedule[s]-0x70E44324;b=(b<<30)|(b>>>2);
        d+=((e<<5)|(e>>>27))+((a&(b|c))|(b&c))+schedule[s+1]-0x70E44324;a=(a<<30)|(a>>>2);
        c+=((d<<5)|(d>>>27))+((e&(a|b))|(a&b))+schedule[s+2]-0x70E44324;e=(e<<30)|(e>>>2);
        b+=((c<<5)|(c>>>27))+((d&(e|a))|(e&a))+schedule[s+3]-0x70E44324;d=(d<<30)|(d>>>2);
        a+=((b<<5)|(b>>>27))+((c&(d|e))|(d&e))+schedule[s+4]-0x70E44324;c=(c<<30)|(c>>>2);
        e+=((a<<5)|(a>>>27))+((b&(c|d))|(c&d))+schedule[s+5]-0x70E44324;b=(b<<30)|(b>>>2);
        temp=e;e=d;d=c;c=b;b=a;a=temp;
    }
    e+=((a<<5)|(a>>>27))+((b&(c|d))|(c&d))+schedule[58]-0x70E44324;b=(b<<30)|(b>>>2);
    d+=((e<<5)|(e>>>27))+((a&(b|c))|(b&c))+schedule[59]-0x70E44324;a=(a<<30)|(a>>>2);
    temp=a;a=d;d=b;b=e;e=c;c=temp;

    for(s=60;s<78;s+=6) {
      // -0x359D3E2A is the same 32-bit value as 0xCA62C1D6.
      e+=((a<<5)|(a>>>27))+(b^c^d)  +schedule[s]-0x359D3E2A;
      b=(b<<30)|(b>>>2);
      d+=((e<<5)|(e>>>27))+(a^b^c)  +schedule[s+1]-0x359D3E2A;
      a=(a<<30)|(a>>>2);
      c+=((d<<5)|(d>>>27))+(e^a^b)  +schedule[s+2]-0x359D3E2A;
      e=(e<<30)|(e>>>2);
      b+=((c<<5)|(c>>>27))+(d^e^a)  +schedule[s+3]-0x359D3E2A;
      d=(d<<30)|(d>>>2);
      a+=((b<<5)|(b>>>27))+(c^d^e)  +schedule[s+4]-0x359D3E2A;
      c=(c<<30)|(c>>>2);
      e+=((a<<5)|(a>>>27))+(b^c^d)  +schedule[s+5]-0x359D3E2A;
      b=(b<<30)|(b>>>2);
      temp=e;e=d;d=c;c=b;b=a;a=temp;
    }
    e+=((a<<5)|(a>>>27))+(b^c^d)+schedule[78]-0x359D3E2A;b=(b<<30)|(b>>>2);
    d+=((e<<5)|(e>>>27))+(a^b^c)+schedule[79]-0x359D3E2A;a=(a<<30)|(a>>>2);
    // after the last two rounds d, e, a, b, c hold the five result words in order
    state[0]+=d;
    state[1]+=e;
    state[2]+=a;
    state[3]+=b;
    state[4]+=c;
  }



  /**
   * Completes the hash computation by performing final operations such as padding.
   * Afterwards the engine is reset.
   * @param output the array of bytes to store the message digest value.
   * @param outOffset the offset into array "output" to start from.
   */
  @Override
  void finish (byte[] output, int outOffset) {
    // The length is taken before the padding is fed through engineUpdate, so it counts only
    // message bytes. For example, 3 bytes give 24 bits.
    long bitCount = byteCount << 3;
    for (int i = 0; i<8; i++) {
      // Stores the bit count big-endian in 8 bytes, as the last 8 bytes of the final block.
      lengthBytes[7-i] = (byte) (bitCount >>> (i*8));
    }
    int byteOffset = (int)(byteCount & 0x3f);
    // Pads so that byteOffset plus padLen ends 8 bytes short of a block boundary. At offset 0 this
    // pads 56 bytes, and at 55 it pads 1. At 56 it pads 64, which spills into one extra block
    // (56+64+8 = 128).
    int padLen = (byteOffset < 56) ? (56 - byteOffset) : (120 - byteOffset) ;
    engineUpdate(padding, 0, padLen);
    engineUpdate(lengthBytes, 0, 8);
    // Writes the five state words big-endian, 20 bytes in all, so output needs room from outOffset
    // to outOffset+19.
    for (int i = 0, loopLimit = 20, sc = 0; i<loopLimit; i+= 4, sc++) {

      output[outOffset+i]  = (byte) (state[sc] >> 24);
      output[outOffset+i+1]= (byte) (state[sc] >> 16);
      output[outOffset+i+2]= (byte) (state[sc] >> 8);
      output[outOffset+i+3]= (byte) (state[sc]);

    } // end for
    // Resets after the digest is written, so the same object can start a new message at once.
    engineReset();
  }



  /**
   * Returns a copy of this SHA object. The returned object will have the same
   * state as this object.
   * @return a clone of this SHA object.
   */
  @Override
  public Object clone()
  {
    // new SHA() allocates fresh arrays, so the copy shares no array with this object. schedule and
    // lengthBytes are not copied because transform and finish overwrite them fully before reading.
    SHA copy = new SHA();
    // The buffer, byteCount and state together are the whole running hash. The copy continues from
    // exactly this point in the message.
    System.arraycopy(buffer, 0, copy.buffer, 0, 64);
    copy.byteCount = byteCount;
    System.arraycopy(state, 0, copy.state, 0, 5);
    return copy;
  }


  /**
   * Resets the message digest object. After invoking this method, an object of this
   * class is in the initial state. Invocations of method
   * engineUpdate and finish may follow.
   */
  @Override
  public void engineReset ()
  {
    // These are the SHA-1 initial chaining values. Every message, including an empty one, starts
    // from them.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    state[4] = 0xc3d2e1f0;

    // Zeroing the buffer keeps data from a previous message out of the next message's partial
    // block.
    CryptoUtils.zeroBlock (buffer);
    byteCount = 0;
  }


//////////////////////////////////  members  ///////////////////////////////////

  /**
   * Buffers an unsigned byte.
   */
  private transient byte[] oneByte = new byte[1];


  // helper fields:
  /**
   * Schedule buffer.
   */
  private transient int[] schedule = new int[80];

  /**
   * Buffer for storing the bit length of the message.
   */
  transient byte[] lengthBytes = new byte[8];

  /**
   * A service member variable used by methods transform() and finish().
   */
  private int[] state = new int[5];

}
