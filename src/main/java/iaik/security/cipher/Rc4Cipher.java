package iaik.security.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 *  Implementation of the RC4 stream cipher algorithm.
 *  
 *
 */
class Rc4Cipher extends BaseCipher {
  
  /**
   *  The S box.
   */
  private int[] state;
  
  /**
   *  Registers.
   */
  private int i, j;


    
  /**
   *  Constructor.
   */
  Rc4Cipher () {

    super("RC4", 1);

    // One entry per byte value, 0 to 255.
    state = new int[256];
  }


  
  /**
   *  Expand the key into the S box.
   */
  private void keySchedule (byte[] keyData)
  {
    for(int idx = 0; idx < 256; idx += 4)
    {
      state[idx]   = idx;
      state[idx+1] = idx+1;
      state[idx+2] = idx+2;
      state[idx+3] = idx+3;
    }

    // Resetting i and j makes every init restart the keystream from its beginning.
    i = 0;
    j = 0;
    int k = 0;
    for(int idx = 0, x = 0; idx < 256; idx++)
    {
      // A signed key byte still gives the right sum after the 0xff mask; the key is cycled, and an
      // empty key fails on keyData[0].
      k = (k + state[idx] + keyData[x++]) & 0xff;
      int tmp  = state[idx];
      state[idx] = state[k];
      state[k] = tmp;
      if(x == keyData.length)
        x = 0;
    }
  }


  
  /**
   *  Call the key scheduling method.
   */
  void init (int cipherMode, Key key, AlgorithmParameterSpec params,
        SecureRandom rand)
    throws InvalidKeyException
  {
    if(!key.getFormat().equals("RAW"))
      throw new InvalidKeyException("Key must be RAW!");

    keySchedule(key.getEncoded());
  }

  
  /**
   *  Stream encryption of a single "block".
   */
  void encryptBlock (byte[] src, int ofs, int len, byte[] dest, int destofs)
  {
    // Encryption and decryption are the same XOR with the keystream; every byte advances the
    // state, so calls must follow stream order.
    decryptBlock(src, ofs, len, dest, destofs);
  }


  /**
   *  Real stream encryption/decryption on single bytes.
   */
  void decryptBlock (byte[] src, int ofs, int len, byte[] dest, int destofs)
  {
    while(len-- > 0)
    {
      i = (i + 1) & 0xff;
      int x = state[i];
      j = (j + x) & 0xff;

      state[i] = state[j];
      state[j] = x;

      x = (x + state[i]) & 0xff;
      dest[destofs++] = (byte) (src[ofs++] ^ state[x]);
    }
  }

}
