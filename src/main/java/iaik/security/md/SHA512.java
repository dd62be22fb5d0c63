/*
 * Computes a 64-byte digest over 128-byte blocks. The block processing comes from SHA64bit; this
 * class supplies its own starting state and a clone that copies progress.
 */
package iaik.security.md;

/**
 * This class implements the SHA-512 message digest.
 * 
 */
public class SHA512 extends SHA64bit implements Cloneable {

  /** Initialization vector for SHA-512. */
  private final static long[] INITIAL_HASH = { 0x6a09e667f3bcc908L, 0xbb67ae8584caa73bL,
      0x3c6ef372fe94f82bL, 0xa54ff53a5f1d36f1L, 0x510e527fade682d1L, 0x9b05688c2b3e6c1fL,
      0x1f83d9abfb41bd6bL, 0x5be0cd19137e2179L };

  /**
   * Constructor for SHA512.
   */
  public SHA512() {
    // INITIAL_HASH is handed to SHA64bit as the starting state for each message.
    super("SHA512", 64, 128, INITIAL_HASH);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Object clone() {
    // Starts from a fresh instance and copies the 128-byte buffer, byteCount and hashState, so the
    // copy continues from the same point.
    SHA512 result = new SHA512();
    System.arraycopy(this.buffer, 0, result.buffer, 0, 128);
    result.byteCount = this.byteCount;

    System.arraycopy(this.hashState, 0, result.hashState, 0, this.hashState.length);
    return result;
  }

}
