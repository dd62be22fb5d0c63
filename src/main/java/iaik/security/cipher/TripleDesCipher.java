package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 *  Implementation of the triple DES cipher algorithm in ECB or CBC mode.
 *
 */
class TripleDesCipher extends BaseCipher {

  /**
   *  The three DES ciphers.
   */
  private DesEngine desFirst, desSecond, desThird;

  /**
   *  Scratch buffer for encryption/decryption.
   */
  private int words_[];

  /**
   *  Chaining values, high and low bits, for CBC mode.
   */
  private int chainLow_, chainHigh_;


  
  /**
   *  Constructor.
   */
  TripleDesCipher () {

    // Blocks are 8 bytes; the triple pass does not change the DES block size.
    super("DESede", 8);
    
    // Slots 0-1 hold the working block; in CBC encryption slots 2-3 keep a copy of the input block
    // to become the next chaining value.
    words_  = new int[4];
    desFirst  = new DesEngine();
    desSecond = new DesEngine();
    desThird  = new DesEngine();
  }


  
  /**
   *  Utility routine.
   *  <p>
   *  This cipher has only one key size.
   */
  int getKeySize (Key key)
    throws InvalidKeyException
  {
    // Always 168, even for a 16 byte key whose third DES key repeats the first.
    return 168;
  }


  
  /**
   *  Initialization routine for Cipher.init();
   */
  void init (int cipherMode, Key key, AlgorithmParameterSpec params,
             SecureRandom rand)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    byte[] keyData = key.getEncoded();
    Key key1, key2, key3;

    int blockSize = 8;

    if(!key.getFormat().equals("RAW")
            || ((keyData.length != blockSize * 2) && (keyData.length != blockSize * 3)))
      throw new InvalidKeyException("Key must be RAW and 16 or 24 bytes long!");

    key1 = new SecretKey(keyData, 0, blockSize, "DES");
    key2 = new SecretKey(keyData, blockSize, blockSize, "DES");
    // a 16 byte key reuses the first key as third key
    if(keyData.length == 24)
      key3 = new SecretKey(keyData, blockSize*2, blockSize, "DES");
    else
      key3 = key1;

    // mode 1 runs E-D-E, otherwise D-E-D with the keys in reverse order
    if(cipherMode == 1)
    {
      desFirst.init(1, key1, params, rand);
      desSecond.init(2, key2, params, rand);
      desThird.init(1, key3, params, rand);
    } else
    {
      // Decryption undoes the E-D-E pass by starting with the last key and inverting each stage.
      desFirst.init(2, key3, params, rand);
      desSecond.init(1, key2, params, rand);
      desThird.init(2, key1, params, rand);
    }

    // mode 2 is CBC
    if(mode_ == 2)
    {
      // The IV is packed into two ints so the chaining XOR works directly on the words.
      iv_ = createIv(cipherMode, params, rand, 8);
      CryptoUtils.squashBytesToInts(iv_, 0, words_, 0, 2);
      chainLow_  = words_[0];
      chainHigh_ = words_[1];
    } else
      iv_ = null;
  }


  
  /**
   *  Run a single block through the three DES stages.
   *  <p>
   *  In CBC mode the chaining value is XORed into the output and
   *  the input block becomes the new chaining value.
   */
  void encryptBlock (byte[] src, int ofs, int len, byte[] dest, int destofs)
  {
    CryptoUtils.squashBytesToInts(src, ofs, words_, 0, 2);

    if(mode_ == 2)
    {
      // Saved before processing, because slots 0-1 are overwritten by the three stages.
      words_[2] = words_[0];
      words_[3] = words_[1];

      // The permutations are applied once around all three stages, not per stage.
      DesEngine.initialPermutation(words_);

      desFirst.process(words_);
      desSecond.process(words_);
      desThird.process(words_);

      DesEngine.finalPermutation(words_);

      // The chaining value is XORed into the output after the cipher, not into the input before
      // it.
      words_[0] ^= chainLow_;
      words_[1] ^= chainHigh_;
      chainLow_  = words_[2];
      chainHigh_ = words_[3];
    } else
    {
      DesEngine.initialPermutation(words_);

      desFirst.process(words_);
      desSecond.process(words_);
      desThird.process(words_);

      DesEngine.finalPermutation(words_);
    }

    CryptoUtils.spreadIntsToBytes(words_, 0, dest, destofs, 2);
  }


  
  /**
   *  Validate and set the mode; only modes 1 (ECB) and 2 (CBC) are
   *  accepted, the padding is ignored.
   */
  boolean setMode (int mode, int padding)
  {
    boolean success = false;

    // Any other mode leaves mode_ at 0 and returns false.
    if((mode == 1) || (mode == 2))
    {
      mode_ = mode;
      success = true;
    } else
      mode_ = 0;

    return success;
  }


  
  /**
   *  Run a single block through the three DES stages.
   *  <p>
   *  In CBC mode the chaining value is XORed into the input and
   *  the output block becomes the new chaining value.
   */
  void decryptBlock (byte[] src, int ofs, int len, byte[] dest, int destofs)
  {
    CryptoUtils.squashBytesToInts(src, ofs, words_, 0, 2);

    if(mode_ == 2)
    {
      // Here the chaining value is XORed into the input, and the output (199) becomes the next
      // chaining value.
      words_[0] ^= chainLow_;
      words_[1] ^= chainHigh_;

      DesEngine.initialPermutation(words_);

      desFirst.process(words_);
      desSecond.process(words_);
      desThird.process(words_);

      DesEngine.finalPermutation(words_);

      chainLow_  = words_[0];
      chainHigh_ = words_[1];
    } else
    {
      DesEngine.initialPermutation(words_);

      desFirst.process(words_);
      desSecond.process(words_);
      desThird.process(words_);

      DesEngine.finalPermutation(words_);
    }

    CryptoUtils.spreadIntsToBytes(words_, 0, dest, destofs, 2);
  }

}
