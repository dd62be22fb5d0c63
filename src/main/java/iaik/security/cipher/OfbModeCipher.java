package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 *  Helper cipher wrapping an underlying block cipher.
 *  <p>
 *  In mode 5 this cipher does its own chaining on top of the inner
 *  cipher running in ECB mode; all other modes are passed on to the
 *  inner cipher.
 *
 */
class OfbModeCipher extends BaseCipher {

  /**
   *  The inner ECB mode cipher.
   */
  private BaseCipher inner;

  /**
   *  Chaining value and scratch block.
   */
  private byte[] iv, keyStream;


  
  /**
   *  Constructor, takes the inner cipher for use in ECB mode.
   */
  OfbModeCipher (BaseCipher ecbCipher) {

    // Takes name and block size from the inner cipher so both agree.
    super(ecbCipher.getAlgorithmName(), ecbCipher.getBlockSize());

    inner = ecbCipher;

    keyStream = new byte[blockSize];
    iv        = new byte[blockSize];
  }

  
  /**
   *  Return the key size as determined by the inner cipher.
   */
  int getKeySize (Key key)
    throws InvalidKeyException
  {
    return inner.getKeySize(key);
  }


  
  /**
   *  Initialize this object and the inner cipher.
   */
  void init (int mode, Key key, AlgorithmParameterSpec params,
             SecureRandom rand)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    inner.init(mode, key, params, rand);

    if(mode_ == 5)
    {
      iv_ = createIv(mode, params, rand, blockSize);
      // A separate copy is chained, so iv_ returned by engineGetIV keeps the starting value.
      System.arraycopy(iv_, 0, iv, 0, blockSize);
    } else
      iv_ = null;
  }


  
  /**
   *  Process a single block; in mode 5 the output is XORed with the
   *  chaining value, which then becomes input XOR output.
   */
  void encryptBlock (byte[] src, int ofs, int len, byte[] dest, int destofs)
    throws IllegalBlockSizeException
  {
    if(mode_ == 5)
    {
      inner.encryptBlock(src, ofs, len, keyStream, 0);
      CryptoUtils.xorBlock(keyStream, 0, iv, 0, dest, destofs, len);
      System.arraycopy(src, ofs, iv, 0, len);
      // iv now holds src XOR dest; src is read again after dest is written, so the two ranges are
      // expected not to overlap.
      CryptoUtils.xorBlock(iv, 0, dest, destofs, iv, 0, len);
    } else
      inner.encryptBlock(src, ofs, len, dest, destofs);
  }


  
  /**
   *  Validate the encryption mode.
   *  <p>
   *  For modes 5 and 1 (ECB) the inner cipher is set to ECB mode and
   *  no padding; any other mode is passed on to the inner cipher.
   */
  boolean setMode (int mode, int padding)
  {
    boolean success = true;

    if((mode == 5) || (mode == 1))
    {
      mode_ = mode;
      // In modes 5 and 1 the result stays true whatever the inner cipher returns.
      inner.setMode(1, 0);
    } else
    {
      // Other modes are handled entirely by the inner cipher.
      mode_ = 0;
      success = inner.setMode(mode, padding);
    }

    return success;
  }


  
  /**
   *  Process a single block; in mode 5 the input is XORed with the
   *  chaining value, which then becomes input XOR output.
   */
  void decryptBlock (byte[] src, int ofs, int len, byte[] dest, int destofs)
  throws IllegalBlockSizeException
  {
    if(mode_ == 5)
    {
      // The chaining value is XORed in before the inner decryption.
      CryptoUtils.xorBlock(src, ofs, iv, 0, keyStream, 0, len);
      inner.decryptBlock(keyStream, 0, len, dest, destofs);
      System.arraycopy(dest, destofs, iv, 0, len);
      // Same update as encryption: next chaining value is plaintext XOR ciphertext.
      CryptoUtils.xorBlock(iv, 0, src, ofs, iv, 0, len);
    } else
      inner.decryptBlock(src, ofs, len, dest, destofs);
  }

  
  /**
   *  If in mode 5, then return the initialization vector,
   *  else get it from the inner cipher.
   */
  byte[] engineGetIV ()
  {
    // Only mode 5 keeps its own IV here.
    return (mode_ == 5) ? iv_ : inner.engineGetIV();
  }

}
