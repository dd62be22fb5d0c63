package iaik.security.cipher;

import javax.crypto.BadPaddingException;

/**
 * Base for padding schemes. setBlockSize must be called before paddingLength, pad or unpad, since
 * blockSize starts at zero.
 */
abstract class CipherPadding {

  /** block size value. **/
  int blockSize;

  /** the name of this padding scheme. **/
  private String name;

  /** create new padding scheme. **/
  CipherPadding (String name)
  {
    this.name = name;
  }

  /** compute and return the padding length. **/
  abstract int paddingLength (int origLen);

  /** pad the current data. **/
  abstract int pad (byte[] buf, int ofs, int dataLen);

  /** unpad the current data and return the data length. **/
  abstract int unpad (byte[] buf, int ofs, int bufLen)
      throws BadPaddingException;

  /** set the block size used by this padding scheme. **/
  void setBlockSize (int blockSize)
  {
    this.blockSize = blockSize;
  }

  final String getName ()
  {
    return this.name;
  }

}
