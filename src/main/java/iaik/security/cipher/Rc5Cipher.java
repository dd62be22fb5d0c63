package iaik.security.cipher;

import iaik.utils.CriticalObject;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.RC5ParameterSpec;

/**
 *  Implementation of the RC5 cipher algorithm.
 *  <p>
 *  The word sizes are 32 bit and the rounds default to 12.
 *  
 *
 */
class Rc5Cipher extends IntBlockCipher {

  /**
   *  Number of rounds, must be set before the key can be expanded.
   */
  private int rounds;

  /**
   *  The expanded key.
   */
  private int[] expandedKey;


  /**
   *  Default number of rounds.
   */
  private static final int DEFAULT_ROUNDS = 12;

  /**
   *  RC5 magic constants for 32 bit words.
   */
  private static final int P32 = 0xb7e15163;
  private static final int Q32 = 0x9e3779b9;


  /**
   *  Cache the RC5ParameterSpec class object.
   */
  static Class paramSpecClass;


  
  /**
   *  Constructor.
   */
  Rc5Cipher () {

    super("RC5", 2);
    
    // The round key table must exist before any key is expanded, so the default size is allocated
    // here.
    setRounds(DEFAULT_ROUNDS);
  }

  
  /**
   *  Set the number of rounds and allocate a new expanded key table.
   */
  private void setRounds (int rounds)
  {
    if(expandedKey != null)
      CriticalObject.destroy(expandedKey);
    this.rounds      = rounds;
    // Two words per round plus two; 12 rounds give 26 words.
    this.expandedKey = new int[rounds*2+2];
  }


  /**
   *  Left rotation method.
   */
  private static int rotateLeft (int block, int bits)
  {
    // Java masks int shift counts to 0..31, so for bits 0 the shift by 32 acts as 0 and the result
    // equals block.
    bits &= 31;
    return (block << bits) | (block >>> (32-bits));
  }


  /**
   *  Right rotation method.
   */
  private static int rotateRight (int block, int bits)
  {
    // Same masking as rotateLeft; a count of 0 returns block unchanged.
    bits &= 31;
    return (block >>> bits) | (block << (32-bits));
  }
  

  /**
   *  RC5 decryption: run the rounds backwards, subtracting the round keys and rotating right.
   */
  void decryptWords ()
  {
    int s1, s2;

    s1 = words[0];
    s2 = words[1];

    // Walks the round keys from index 2*rounds down to 2; keys 0 and 1 are removed after the loop.
    for(int idx = rounds+rounds; idx >= 2; idx -= 2)
    {
      s2 = rotateRight(s2 - expandedKey[idx+1], s1) ^ s1;
      s1 = rotateRight(s1 - expandedKey[idx], s2) ^ s2;
    }

    words[0] = s1 - expandedKey[0];
    words[1] = s2 - expandedKey[1];
  }


  
  /**
   *  Extract an RC5ParameterSpec from the parameters if possible,
   *  otherwise let the parent class handle them.
   */
  void init (int cipherMode, Key key, AlgorithmParameters params,
        SecureRandom rand)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    Class spec;

    try
    {
      // The class object is looked up once and then reused from the static field.
      if(paramSpecClass != null)
        spec = paramSpecClass;
      else
      {
        spec = loadClass("javax.crypto.spec.RC5ParameterSpec");
        paramSpecClass = spec;
      }

      AlgorithmParameterSpec real = params.getParameterSpec(spec);
      init(cipherMode, key, real, rand);
    } catch(InvalidParameterSpecException ex)
    {
      // Parameters without an RC5 spec go to the parent unchanged.
      super.init(cipherMode, key, params, rand);
    }
  }


  
  /**
   *  Handle the RC5ParameterSpec.
   */
  void init (int cipherMode, Key key, AlgorithmParameterSpec params,
        SecureRandom rand)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    if((params != null) && (params instanceof RC5ParameterSpec))
    {
      RC5ParameterSpec p = (RC5ParameterSpec) params;
      if(p.getWordSize() != 32)
        throw new InvalidAlgorithmParameterException
          ("Only 32 bit wordsize supported!");

      // Done before super.init, because the table size depends on the rounds.
      setRounds(p.getRounds());
    }

    super.init(cipherMode, key, params, rand);
  }


  
  /**
   *  Expand the key into the round key table.
   */
  void expandKey (int cipherMode, byte[] keyData)
    throws InvalidKeyException
  {
    int len = keyData.length;
    // Length is in bytes, 1 to 255; the message gives the same range in bits.
    if((len < 1) || (len > 255))
      throw new InvalidKeyException
        ("Key must be between 8 and 2040 bit long!");

    // Rounded up to whole words, e.g. 5 bytes give 2 words; byte idx lands in bits (idx%4)*8, so
    // unused high bytes stay zero.
    int words  = (len + 4 - 1) / 4;
    int[] key  = new int[words];
    for(int idx = 0; idx < len; idx++)
    {
      int shift = (keyData[idx] & 0xff) << ((idx % 4) * 8);
      key[idx/4] += shift;
    }

    len = rounds * 2 + 2;
    expandedKey[0] = P32;
    for(int idx = 1; idx < len; idx++)
      expandedKey[idx] = expandedKey[idx-1] + Q32;

    // Runs three times the larger of key words and table size, e.g. 16 byte key and 12 rounds:
    // 3*26 = 78 steps.
    int big = (words > len) ? words * 3 : len * 3;
    int a   = 0;
    int b   = 0;
    int ai  = 0;
    int bi  = 0;
    for(int idx = 0; idx < big; idx++)
    {
      a = rotateLeft(expandedKey[ai] + a + b, 3);
      expandedKey[ai] = a;
      b = rotateLeft(key[bi] + a + b, a + b);
      // Overwrites the local word copy, not keyData.
      key[bi] = b;
      ai = (ai+1) % len;
      bi = (bi+1) % words;
    }
  }


  
  /**
   *  RC5 encryption: run the rounds forwards, rotating left and adding the round keys.
   */
  void encryptWords ()
  {
    int s, s1, s2;

    s1 = words[0] + expandedKey[0];
    s2 = words[1] + expandedKey[1];

    for(int i = 2; i <= rounds+rounds; i += 2)
    {
      s = s1 ^ s2;
      s = rotateLeft(s, s2);
      s1 = s + expandedKey[i];
      s = s1 ^ s2;
      s = rotateLeft(s, s1);
      s2 = s + expandedKey[i+1];
    }

    words[0] = s1;
    words[1] = s2;
  }


  
  /**
   *  Create an RC5 params object holding the number of rounds,
   *  the word size and, if present, the initialization vector.
   */
  AlgorithmParameters getParameters ()
  {
    AlgorithmParameterSpec paramSpec;
    if(ivBytes == null)
      paramSpec = new RC5ParameterSpec(16, rounds, 32);
    else
      paramSpec = new RC5ParameterSpec(16, rounds, 32, ivBytes);

    AlgorithmParameters params;
    try
    {
      params = AlgorithmParameters.getInstance(algorithmName, "IAIK");
      params.init(paramSpec);
    } catch(Exception ex)
    {
      // Any lookup or init failure yields null rather than an exception.
      params = null;
    }

    return params;
  }


  /**
   *  Destroy critical data (the expanded key).
   */
  public void destroyCriticalData ()
  {
    CriticalObject.destroy(expandedKey);
    expandedKey = null;
  }

  
  /**
   *  Destroy critical data before finalization.
   */
  protected void finalize ()
  {
    destroyCriticalData();
  }

}
