package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Adds CBC mode to a base cipher implementation.
 **/
class CbcModeCipher extends BaseCipher {

  /**
   * inner cipher. The block operations are done by it, the chaining is done
   * here.
   **/
  private BaseCipher inner;

  /**
   * this is a working buffer to avoid reallocations.
   **/
  private byte[] buffer;

  /**
   * XOR value (implicit IV).
   **/
  private byte[] iv;

  /**
   * create a new CBC mode cipher.
   * 
   * @param inner
   *          the base cipher.
   **/
  CbcModeCipher (BaseCipher inner)
  {
    // Block size comes from the inner cipher; buffer and iv hold exactly one block, so ilen must
    // not exceed it.
    super (inner.getName (), inner.getBlockSize ());
    this.inner = inner;
    this.buffer = new byte[super.blockSize];
    this.iv = new byte[super.blockSize];
  }

  /** get the key length. **/
  @Override
  int getKeyLength (Key key) throws InvalidKeyException
  {
    return inner.getKeyLength (key);
  }

  /** initialize the inner cipher. **/
  @Override
  void init (int mode, Key key, AlgorithmParameterSpec spec, SecureRandom srand)
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    inner.init (mode, key, spec, srand);
    // super.mode comes from an earlier setMode call, not from the mode argument, so setMode must
    // run before init.
    if (super.mode == 2) {
      // only do the init for CBC
      super.ivBytes = createIv (mode, spec, srand, super.blockSize);
      // copy iv
      System.arraycopy (super.ivBytes, 0, this.iv, 0, super.blockSize);
    } else {
      super.ivBytes = null;
    }
  }

  /** process one single block. **/
  @Override
  void encryptBlock (byte[] ibuf, int ioff, int ilen, byte[] obuf, int ooff)
      throws IllegalBlockSizeException
  {
    // only do this for CBC
    if (super.mode == 2) {
      // CBC encryption: output is E(input XOR iv), and that output becomes the iv for the next
      // block.
      CryptoUtils.xorBlock (ibuf, ioff, this.iv, 0, this.buffer, 0, ilen);
      inner.encryptBlock (this.buffer, 0, ilen, obuf, ooff);
      // copy output data for next round.
      System.arraycopy (obuf, ooff, this.iv, 0, ilen);
    } else {
      inner.encryptBlock (ibuf, ioff, ilen, obuf, ooff);
    }
  }

  /** set the crypting mode. **/
  @Override
  boolean setMode (int newMode, int kl)
  {
    boolean flag = true;
    // first find out if we have to do anything...
    if (newMode == 2 || newMode == 1) {
      // For modes 1 and 2 the inner cipher always runs unchained in mode 1 and this returns true.
      super.mode = newMode;
      // the chaining is done here, the inner cipher runs in mode 1.
      inner.setMode (1, 0);
    } else {
      // unknown mode, zero it
      super.mode = 0;
      flag = inner.setMode (newMode, kl);
    }
    return flag;
  }

  /** process one block in the other direction. **/
  @Override
  void decryptBlock (byte[] ibuf, int ioff, int ilen, byte[] obuf,
                     int ooff) throws IllegalBlockSizeException
  {
    if (super.mode == 2) {
      // Decrypt into buffer, not obuf, so the ciphertext in ibuf is still intact when saved as the
      // next iv; this keeps in-place decryption correct.
      inner.decryptBlock (ibuf, ioff, ilen, this.buffer, 0);
      CryptoUtils.xorBlock (this.buffer, 0, this.iv, 0, this.buffer, 0, ilen);
      // copy input data for next round.
      System.arraycopy (ibuf, ioff, this.iv, 0, ilen);
      // copy the output
      System.arraycopy (this.buffer, 0, obuf, ooff, ilen);
    } else {
      inner.decryptBlock (ibuf, ioff, ilen, obuf, ooff);
    }
  }

  /** return the IV of the CBC mode or that of the inner cipher. **/
  @Override
  byte[] engineGetIV ()
  {
    // Outside CBC ivBytes is null, so the inner cipher's IV is returned.
    return (super.mode == 2) ? super.ivBytes
                            : this.inner.engineGetIV ();
  }

}
