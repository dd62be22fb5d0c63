/*
 * Computes a 48-byte digest over 128-byte blocks. The block processing comes from SHA64bit; this
 * class supplies its own starting state and a clone that copies progress.
 */
package iaik.security.md;

/**
 * This class implements the SHA-384 message digest.
 * 
 */
public class SHA384 extends SHA64bit implements Cloneable {

  /** Initialization vector for SHA-384. */
  private final static long[] INITIAL_HASH = { 0xcbbb9d5dc1059ed8L, 0x629a292a367cd507L,
      0x9159015a3070dd17L, 0x152fecd8f70e5939L, 0x67332667ffc00b31L, 0x8eb44a8768581511L,
      0xdb0c2e0d64f98fa7L, 0x47b5481dbefa4fa4L };

  /**
   * Constructor for SHA384.
   */
  public SHA384() {
    // INITIAL_HASH is handed to SHA64bit as the starting state for each message.
    super("SHA384", 48, 128, INITIAL_HASH);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Object clone() {
    // Starts from a fresh instance and copies the 128-byte buffer, byteCount and hashState, so the
    // copy continues from the same point.
    SHA384 result = new SHA384();
    System.arraycopy(this.buffer, 0, result.buffer, 0, 128);
    result.byteCount = this.byteCount;

    System.arraycopy(this.hashState, 0, result.hashState, 0, this.hashState.length);
    return result;
  }


}
