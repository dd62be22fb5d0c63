package iaik.security.cipher;

import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class is an optimized implementation for ciphers working on int's (or
 * 32 bit words). Each int is constructed from four bytes, in big or little
 * endian order.
 * 
 * The derived class also supply the key expansion routines (called from init
 * expandKey()) and the word operations for a single block.
 */
abstract class IntBlockCipher extends BaseCipher {

  /** DECRYPT_MODE. **/
  static final int DECRYPT_MODE = 2;

  /** ENCRYPT_MODE. **/
  static final int ENCRYPT_MODE = 1;

  /** current chaining word 0. **/
  private int chainWord0;

  /** current chaining word 1. **/
  private int chainWord1;

  /** working words: two data words and two saved input words. **/
  private final int[] workWords;

  /** current words to crypting. **/
  final int[] words;

  /** little, big endian. **/
  private boolean bigEndian;

  /** create the base cipher implementation. **/
  IntBlockCipher (String name, int endian)
  {
    super (name, 8);
    this.workWords = new int[4];
    // words is the same array as workWords, so encryptWords and decryptWords work in place on the
    // data words loaded here.
    this.words = this.workWords;
    // Only endian value 1 selects big endian; any other value means little endian.
    this.bigEndian = endian == 1 ? true : false;
  }

  /** encrypt word worker. **/
  abstract void encryptWords ();

  /** initialize the backend from a raw key. **/
  @Override
  void init (int mode, Key key, AlgorithmParameterSpec spec, SecureRandom rand)
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    if (!key.getFormat ().equals ("RAW")) {
      throw new InvalidKeyException ("Key must be RAW!");
    }
    // super.mode is set by setMode, not by the mode argument. In CBC the 8-byte IV seeds the two
    // chaining words.
    if (super.mode == 2) {
      super.ivBytes = createIv (mode, spec, rand, 8);
      if (this.bigEndian) {
        CryptoUtils.squashBytesToInts (super.ivBytes, 0, this.workWords, 0, 2);
      } else {
        CryptoUtils.squashBytesToIntsLE (super.ivBytes, 0, this.workWords, 0, 2);
      }
      this.chainWord0 = this.workWords[0];
      this.chainWord1 = this.workWords[1];
    } else {
      super.ivBytes = null;
    }
    // The encoded key copy is wiped once expandKey has consumed it.
    byte[] raw = key.getEncoded ();
    this.expandKey (mode, raw);
    CriticalObject.destroy (raw);
  }

  /** expandKey worker. **/
  abstract void expandKey (int mode, byte[] key) throws InvalidKeyException;

  /** encrypt a block. **/
  @Override
  void encryptBlock (byte[] buf, int ofs, int len,
                     byte[] outBuf, int outOfs)
  {
    // get the data into our words...
    if (this.bigEndian) {
      // Exactly 8 bytes are read from ofs whatever len is. Example: bytes 01 02 03 04 give
      // 0x01020304 big endian, 0x04030201 little endian.
      CryptoUtils.squashBytesToInts (buf, ofs, this.workWords, 0, 2);
    } else {
      CryptoUtils.squashBytesToIntsLE (buf, ofs, this.workWords, 0, 2);
    }
    // In CBC the chaining words end up as the ciphertext words just produced.
    if (super.mode == 2) {
      // xor plain with chaining stuff
      this.workWords[0] = this.workWords[0] ^ this.chainWord0;
      this.workWords[1] = this.workWords[1] ^ this.chainWord1;
      // encrypt those.
      this.encryptWords ();
      // remember for next block.
      this.chainWord0 = this.workWords[0];
      this.chainWord1 = this.workWords[1];
    } else {
      // direct encryption in all other modes.
      this.encryptWords ();
    }
    // write back those words.
    if (this.bigEndian) {
      CryptoUtils.spreadIntsToBytes (this.workWords, 0, outBuf, outOfs, 2);
    } else {
      CryptoUtils.spreadIntsToBytesLE (this.workWords, 0, outBuf, outOfs, 2);
    }
  }

  /** set the crypting mode. **/
  @Override
  boolean setMode (int newMode, int k)
  {
    // Any mode but 1 or 2 zeroes the mode and returns false.
    boolean flag = false;
    if (newMode == 1 || newMode == 2) {
      // both modes are really implemented
      super.mode = newMode;
      flag = true;
    } else {
      super.mode = 0;
    }
    return flag;
  }

  /** decrypt worker. **/
  abstract void decryptWords ();

  /** decrypt a block. **/
  @Override
  void decryptBlock (byte[] ibuf, int iofs, int len,
                     byte[] obuf, int oofs)
  {
    // get the data into our words...
    if (this.bigEndian) {
      CryptoUtils.squashBytesToInts (ibuf, iofs, this.workWords, 0, 2);
    } else {
      CryptoUtils.squashBytesToIntsLE (ibuf, iofs, this.workWords, 0, 2);
    }
    if (super.mode == 2) {
      // keep the cipher words for the next round
      int cipherWord0 = this.workWords[0];
      int cipherWord1 = this.workWords[1];
      // now decrypt them
      this.decryptWords ();
      // we alter the internal working words in memory, but this is not really
      // important, as the next crypt action will draw them new from memory
      // anyway
      this.workWords[0] = this.workWords[0] ^ this.chainWord0;
      this.workWords[1] = this.workWords[1] ^ this.chainWord1;
      // and remember for next round.
      this.chainWord0 = cipherWord0;
      this.chainWord1 = cipherWord1;
    } else {
      // direct decrypt
      this.decryptWords ();
    }
    // write back those words.
    if (this.bigEndian) {
      CryptoUtils.spreadIntsToBytes (this.workWords, 0, obuf, oofs, 2);
    } else {
      CryptoUtils.spreadIntsToBytesLE (this.workWords, 0, obuf, oofs, 2);
    }
  }

  /** some words are critical for us. **/
  public void destroyCriticalData ()
  {
    // chainWord0 and chainWord1 also hold IV or ciphertext words, so they are cleared as well.
    CriticalObject.destroy (this.workWords);
    CriticalObject.destroy (super.ivBytes);
    // destroy some copies of the above too.
    this.chainWord1 = this.chainWord0 = 0;
  }

  /** garbage collection. **/
  @Override
  protected void finalize ()
  {
    destroyCriticalData ();
  }

}
