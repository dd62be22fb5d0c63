package iaik.security.cipher;

import javax.crypto.BadPaddingException;

class PKCS5PaddingScheme extends CipherPadding {

  /** create new PKCS#5 padding scheme. **/
  PKCS5PaddingScheme ()
  {
    super ("PKCS5Padding");
  }

  /** compute and return the padding length. **/
  @Override
  int paddingLength (int origLen)
  {
    // Always 1 to blockSize: with blockSize 8, 13 bytes get 3, 16 bytes get a full block of 8.
    int paddingLen = this.blockSize - (origLen % this.blockSize);
    if (paddingLen == 0) {
      paddingLen = this.blockSize;
    }
    return paddingLen;
  }

  /** pad the current data. **/
  @Override
  int pad (byte[] buf, int ofs, int dataLen)
  {
    int paddingLen = paddingLength (dataLen);
    // Each padding byte holds the padding length; buf needs room for it after ofs + dataLen.
    for (int i = 0; i < paddingLen; i++) {
      buf[ofs + dataLen + i] = (byte) paddingLen;
    }
    return paddingLen;
  }

  /** unpad the current data and return the data length. **/
  @Override
  int unpad (byte[] buf, int ofs, int bufLen) throws BadPaddingException
  {
    int paddingLen = buf[ofs + bufLen - 1] & 0xff;
    if (paddingLen < 1 || paddingLen > this.blockSize) {
      throw new BadPaddingException ("Invalid PKCS#5 padding length: "
                                     + paddingLen);
    }
    // Every padding byte holds the padding length.
    for (int i = 2; i <= paddingLen; i++) {
      if ((buf[ofs + bufLen - i] & 0xff) != paddingLen) {
        throw new BadPaddingException ("Invalid PKCS#5 padding");
      }
    }
    // Example: 16 bytes ending in 0x03 leave 13 data bytes.
    return bufLen - paddingLen;
  }

}
