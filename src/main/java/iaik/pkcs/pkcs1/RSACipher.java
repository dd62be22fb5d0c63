package iaik.pkcs.pkcs1;

import iaik.security.random.SecRandom;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * The RSA Cipher.
 *
 */
public class RSACipher
    extends CipherSpi {

  // private class members

  /**
   * PKCS#1 SSL2 padding type.
   */
  private static final int SSL2_PADDING = 3;

  /**
   * PKCS#1 padding type.
   */
  private static final int PKCS1_PADDING = 2;

  /**
   * No padding type.
   */
  private static final int NO_PADDING = 1;


  /**
   * String representation of the SSL2 padding type.
   */
  private static final String SSL2_PADDING_NAME = "PKCS1PaddingSSL2";

  /**
   * String representation of the PKCS#1 padding type.
   */
  private static final String PKCS1_PADDING_NAME = "PKCS1Padding";

  /**
   * String representation of the padding type identifying no padding.
   */
  private static final String NO_PADDING_NAME = "NoPadding";

  /**
   * String representation of the padding type OAEP.
   */
  private static final String OAEP_PADDING_NAME = "OAEP";


  /**
   * Padding for OAEP.
   */
  private static final int OAEP_PADDING = 4;

  /**
   * Message reported for any malformed decrypted block.
   */
  private static final String DECRYPTION_ERROR = "Decryption error!";


  // private members of this class

  /**
   * The padding mode.
   */
  private int paddingMode = PKCS1_PADDING;

  /**
   * The SecureRandom used for padding generation.
   */
  private SecureRandom random;

  /**
   * The operation mode.
   */
  private int opMode;

  /**
   * The block type (0, 1, 2, or -1 if not specified).
   */
  private int blockType = -1;

  /**
   * Intermediate value for OAEP padding.
   */
  private byte[] maskSeed;

  /**
   * The message digest used with OAEP padding.
   */
  private MessageDigest digest;

  /**
   * The message digest computed with OAEP padding.
   */
  private byte[] paramHash;

  /**
   * The RSA public key.
   */
  protected RSAPublicKey pubKey;

  /**
   * The RSA private key.
   */
  protected RSAPrivateKey privKey;

  /**
   * The counter used for OAEP padding.
   */
  private byte[] counter;

  // --------------------------------------------------------------------------

  /**
   * Returns the length of the modulus in bytes.
   */
  private int modulusLength() {

    BigInteger modulus = (pubKey != null) ? pubKey.getModulus() :
        privKey.getModulus();
    return (modulus.bitLength() + 7) / 8;
  }


  /**
   * Translates the cipher operation mode: wrap mode is treated as encryption,
   * unwrap mode as decryption.
   *
   * @return The operation mode used for processing.
   */
  private static int translateMode(int mode) {

    if (mode == Cipher.WRAP_MODE) {
      mode = Cipher.ENCRYPT_MODE;
    }
    else if (mode == Cipher.UNWRAP_MODE) {
      mode = Cipher.DECRYPT_MODE;
    }
    return mode;
  }


  /**
   * Generates MGF and xor MGF with given data block.
   *
   * @param seed The seed to generate MGF.
   * @param seedPos Starting position inside seed.
   * @param seedLen Length of the seed.
   * @param bytesToWrite Data block length.
   * @param out The buffer to write the xored data to.
   * @param outPos The starting position of the data block to be xored.
   */
  private void mgf1Xor(byte[] seed, int seedPos, int seedLen, int bytesToWrite, byte[] out,
                       int outPos) {

    MessageDigest md = getDigest();
    if (counter == null) {
      counter = new byte[4];
    }
    else {
      /* use existing/old counter */
      counter[0] = 0;
      counter[1] = 0;
      counter[2] = 0;
      counter[3] = 0;
    }

    int bytesWritten = 0;
    while (bytesWritten < bytesToWrite) {
      md.update(seed, seedPos, seedLen);
      md.update(counter);
      byte[] digestBytes = md.digest();
      CryptoUtils.increment(counter);
      /* xor bytes */
      for (int i = 0; i < digestBytes.length && bytesWritten < bytesToWrite; i++) {
        out[outPos] ^= digestBytes[i];
        bytesWritten++;
        outPos++;
      }
    }
  }


  /**
   * Strip padding from decrypted data according to PKCS#1.
   *
   * @param in The encrypted data.
   * @return The decrypted data without the padding.
   */
  private byte[] decryptPkcs1(byte[] in)
    throws BadPaddingException {

    if (paddingMode == SSL2_PADDING) {
      throw new BadPaddingException("SSL2 variant of PKCS#1 padding not supported in decryption mode!");
    }

    int k = modulusLength();
    if (in.length != k) {
      throw new BadPaddingException("Invalid PKCS#1 padding: encrypted message is not k OCTETS long!");
    }
    byte[] decrypted = rawCrypt(in);
    int len = decrypted.length;

    // rawCrypt removes the leading zero octet, so the result must be shorter than the modulus.
    if (len >= k) {
      throw new BadPaddingException(DECRYPTION_ERROR);
    }

    if (len < --k) {
      if (privKey != null) {
        throw new BadPaddingException(DECRYPTION_ERROR);
      }
      if ((blockType != -1) && (blockType != 0)) {
        throw new BadPaddingException(DECRYPTION_ERROR);
      }
      return decrypted;
    }
    else {
      /* The leading zero octet was omitted by rawCrypt, so the block type comes first. */
      byte blockTypeRead = decrypted[0];

      if (blockTypeRead == 1) {
        if (privKey != null) {
          throw new BadPaddingException(DECRYPTION_ERROR);
        }
      }
      else if (blockTypeRead == 2) {
        if (pubKey != null) {
          throw new BadPaddingException(DECRYPTION_ERROR);
        }
      }
      else {
        throw new BadPaddingException(DECRYPTION_ERROR);
      }

      /* If the type does not match, then something went wrong */
      if ((blockType != -1) && (blockType != blockTypeRead)) {
        throw new BadPaddingException(DECRYPTION_ERROR);
      }

      /* Skip to the zero octet ending the padding */
      int i = 0;
      while (true) {
        int tmp = decrypted[++i] & 0xFF;
        if (tmp == 0) {
          break;
        }
        if (i >= len - 1) {
          throw new BadPaddingException(DECRYPTION_ERROR);
        }
        else if (blockTypeRead == 1 && tmp != 0xFF) {
          throw new BadPaddingException(DECRYPTION_ERROR);
        }
      }

      /*
       * Check if padding strings is at least 8 Octets long.
       */
      if (i - 1 < 8) {
        throw new BadPaddingException(DECRYPTION_ERROR);
      }

      /*
       * ok, now decrypted[i] corresponds to the 0 octet marking the end of the padding and i+1 is the
       * start of the message
       */
      byte[] val = new byte[len - i - 1];
      System.arraycopy(decrypted, i + 1, val, 0, len - i - 1);
      CriticalObject.destroy(decrypted);
      return val;
    }
  }


  /**
   * Get the digest (hash).
   */
  private byte[] getParamHash() {

    if (paramHash == null) {
      paramHash = getDigest().digest();
    }
    return paramHash;
  }


  /**
   * Encrypt with padding according to PKCS#1.
   *
   * @param in The data to be padded according to PKCS#1 and encrypted with the RSA operation.
   * @return The padded and encrypted data.
   */
  private byte[] encryptPkcs1(byte[] in)
    throws BadPaddingException {

    int len = in.length;
    int k = modulusLength();
    int padLen = k - 3 - len;

    if (padLen < 8) { // pad should have at least eight bytes
      throw new BadPaddingException("PKCS#1 requires data at least 11 bytes shorter than the modulus!");
    }

    int blType;
    if (blockType == -1) {
      blType = (pubKey != null) ? 2 : 1;
    }
    else {
      blType = blockType;
    }

    byte[] padded = new byte[k];
    int idx = 0;
    padded[idx++] = 0;
    padded[idx++] = (byte)blType;

    if (blType == 0) {
      /* Block type 0 pads with zero octets, so the data must not begin with zero. */

      if (in[0] == 0) {
        throw new BadPaddingException("For block type 0 data must begin with nonzero value");
      }

      int i = 0;
      while (i < padLen) {
        padded[idx++] = 0;
        i++;
      }
    }
    else { // block types 1 and 2

      if (blType == 2) { // i.e. key to encrypt with is a public key
        if (random == null) {
          random = SecRandom.getDefault();
        }
        int i = 0;
        while (i < padLen) {
          int b;
          /* SSL2 variant: the last eight padding octets are 0x03 */
          if (paddingMode == SSL2_PADDING && padLen - i <= 8) {
            b = 0x03;
          }
          else {
            // get next non-zero value
            do {
              b = random.nextInt() & 0xFF;
            } while (b == 0x00);
          }

          padded[idx++] = (byte)b; // add a random byte
          i++;
        }
      }
      else { // i.e. key to encrypt with is a private key
        int padValue = 0xff;
        int i = 0;
        while (i < padLen) {
          padded[idx++] = (byte)padValue;
          i++;
        }
      }
    }
    padded[idx++] = 0;
    System.arraycopy(in, 0, padded, idx, len);

    byte[] cipherText = rawCrypt(padded);
    CriticalObject.destroy(padded);
    byte[] retVal;

    // The encrypted message has to be of length k.
    // It is possible, that the first bytes of the resulting cipher text
    // are zeros and thus omitted by encrypting. => add zeroes at the beginning.
    if (cipherText.length < k) {
      retVal = new byte[k];
      System.arraycopy(cipherText, 0, retVal, k - cipherText.length, cipherText.length);
      CriticalObject.destroy(cipherText);
    }
    else {
      retVal = cipherText;
    }
    return retVal;
  }


  /**
   * Applies the raw RSA operation with the public key if set, otherwise with the private key.
   *
   * @param in The data to be processed.
   * @return The result of the RSA operation without a leading zero byte.
   */
  protected byte[] rawCrypt(byte[] in) {

    BigInteger g = new BigInteger(1, in);
    byte[] result;
    if (pubKey != null) {
      result = pubKey.crypt(g).toByteArray();
    }
    else {
      result = privKey.crypt(g).toByteArray();
    }

    if (result[0] == 0) {
      /* remove leading zero byte (for Java we need positive integers) */
      byte[] tmp = new byte[result.length - 1];
      System.arraycopy(result, 1, tmp, 0, result.length - 1);
      CriticalObject.destroy(result);
      result = tmp;
    }
    return result;
  }


  /**
   * Get the digest used for OAEP; SHA-1 by default.
   */
  private MessageDigest getDigest() {

    if (digest == null) {
      /* SHA is default digest. */
      try {
        digest = MessageDigest.getInstance("SHA1", "IAIK");
      } catch (Exception e) {
        throw new RuntimeException("MessageDigest SHA not available: " + e.toString());
      }
    }
    return digest;
  }


  /**
   * Increments the given byte array as a counter, starting with the first byte.
   */
  private static byte[] incrementBytes(byte[] counter) {

    int i = 0;
    while (true) {
      counter[i]++;
      if ((counter[i++] != 0) || (i >= counter.length)) {
        break;
      }
    }
    return counter;
  }


  /**
   * Decrypt with padding according to PKCS#1 and OAEP.
   *
   * @param in The encrypted data.
   * @return The decrypted data without the padding.
   */
  private byte[] decryptOaep(byte[] in)
    throws BadPaddingException {

    int k = modulusLength();

    if (in.length != k) { // check for message and modulus length
      throw new BadPaddingException("Invalid OAEP: encrypted message and modulus lengths do not match!");
    }

    byte[] em = rawCrypt(in);
    // The encoded message is k - 1 octets long (the leading zero octet dropped). Leading zero
    // octets of the masked seed are lost in the integer too => add them at the beginning.
    if (em.length < k - 1) {
      byte[] tmp = new byte[k - 1];
      System.arraycopy(em, 0, tmp, k - 1 - em.length, em.length);
      CriticalObject.destroy(em);
      em = tmp;
    }
    int emLen = em.length;

    byte[] paramHash = getParamHash();
    int hLen = paramHash.length;

    if (emLen < hLen * 2 + 1) { // minimum size of the encoded message
      throw new BadPaddingException(DECRYPTION_ERROR);
    }

    int dbLen = emLen - hLen;
    int seedLen = hLen;

    mgf1Xor(em, seedLen, dbLen, seedLen, em, 0); // compute seedMask

    mgf1Xor(em, 0, seedLen, dbLen, em, seedLen); // compute dbMask

    int i = 0; // check parameter hashes
    int bad = 0;
    while (i < hLen) {
      bad |= em[seedLen + i] ^ paramHash[i];
      i++;
    }

    // i is hLen already
    /*
     * skip the zero octets of the padding string, which must be followed
     * by an 0x01 octet
     */
    while ((i < dbLen) && (em[seedLen + i] == 0)) {
      i++;
    }

    // "01 || M" remains
    if ((bad != 0) | !((i != dbLen) && (em[seedLen + i++] == 1))) {
      throw new BadPaddingException(DECRYPTION_ERROR);
    }

    // now, i is start of message in em
    byte[] msg = new byte[dbLen - i];
    System.arraycopy(em, seedLen + i, msg, 0, msg.length);

    return msg;
  }


  /**
   * Encrypt with padding according to PKCS#1 and OAEP.
   *
   * @param in The data to be padded according to PKCS#1 and encrypted with the RSA operation.
   * @return The padded and encrypted data.
   */
  private byte[] encryptOaep(byte[] in)
    throws BadPaddingException {

    byte[] paramHash = getParamHash();
    int hLen = paramHash.length;

    int k = modulusLength();
    /* maximum size of message: k - 2 - 2*hLen */
    if (in.length > k - 1 - 1 - hLen * 2) {
      throw new BadPaddingException("Message to long for OAEP, must be 42 bytes less than modulus");
    }

    if (random == null) {
      random = SecRandom.getDefault();
    }

    // get random masking seed
    if (maskSeed == null) {
      maskSeed = new byte[hLen];
    }
    random.nextBytes(maskSeed);
    byte[] ret = new byte[k - 1];
    int seedLen = hLen;
    int dbLen = ret.length - seedLen;

    System.arraycopy(maskSeed, 0, ret, 0, seedLen); // write masking seed

    System.arraycopy(paramHash, 0, ret, seedLen, paramHash.length); // copy parameter hash to DB

    System.arraycopy(in, 0, ret, ret.length - in.length, in.length); // copy message to DB

    int pos = ret.length - in.length - 1;
    ret[pos] = (byte)1; // write padding string and 0x01

    mgf1Xor(ret, 0, seedLen, dbLen, ret, seedLen); // compute dbMask
    mgf1Xor(ret, seedLen, dbLen, seedLen, ret, 0); // compute seedMask

    byte[] cipherText = rawCrypt(ret);
    byte[] retVal;

    // The encrypted message has to be of length k.
    // It is possible, that the first bytes of the resulting cipher text
    // are zeros and thus omitted by encrypting. => add zeroes at the beginning.
    if (cipherText.length < k) {
      retVal = new byte[k];
      System.arraycopy(cipherText, 0, retVal, k - cipherText.length, cipherText.length);
      CriticalObject.destroy(cipherText);
    }
    else {
      retVal = cipherText;
    }
    return retVal;
  }


  // methods of javax.crypto.CipherSpi--------------------------------------------------------------

  /**
   * Finishes an encryption or decryption operation (depending on the operation mode that was used to initialize the cipher).
   *
   * The first input block bytes starting at offset inputOffset are processed, and the result is stored in the output block.
   *
   * @param input The input buffer.
   * @param inputOffset The offset in input where the input starts.
   * @param inputLen The input length.
   * @param output The buffer for the result.
   * @param outputOffset The offset in output where the result is stored.
   * @exception ShortBufferException If the given output buffer is too small to hold the result.
   * @return The number of bytes which have been stored in the output buffer.
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws BadPaddingException, ShortBufferException {

    byte[] result = engineDoFinal(input, inputOffset, inputLen);
    try {
      System.arraycopy(result, 0, output, outputOffset, result.length);
      CriticalObject.destroy(result);
    }
    catch (Exception ex) {
      throw new ShortBufferException("Buffer to short to hold result.");
    }
    return result.length;
  }


  /**
   * Finishes an encryption or decryption operation (depending on the operation mode that was used to initialize the cipher).
   *
   * The first input block bytes starting at offset inputOffset are processed.
   *
   * @param input The input buffer.
   * @param inputOffset The offset in input where the input starts.
   * @param inputLen The input length.
   * @exception BadPaddingException If the input data does not contain correct padding data.
   * @return The result of the encryption/decryption operation.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws BadPaddingException {

    // copy the input if only a part of the array is used
    if ((inputOffset != 0) || (inputLen != input.length)) {
      byte[] in = new byte[inputLen];
      System.arraycopy(input, inputOffset, in, 0, inputLen);
      input = in;
    }

    byte[] result;
    switch (paddingMode) {
    case NO_PADDING: {
      result = rawCrypt(input);
      break;
    }
    default: {
      result = (opMode == Cipher.ENCRYPT_MODE) ? encryptPkcs1(input) : decryptPkcs1(input);
      break;
    }
    case OAEP_PADDING: {
      result = (opMode == Cipher.ENCRYPT_MODE) ? encryptOaep(input) : decryptOaep(input);
      break;
    }
    }
    return result;
  }


  /**
   * Get the block size.
   */
  protected int engineGetBlockSize() {
    throw new RuntimeException("Method not supported.");
  }


  /**
   * Get the IV used in the actual mode.
   */
  protected byte[] engineGetIV() {
    throw new RuntimeException("Method not supported.");
  }


  /**
   * Get the key size.
   *
   * @return The key size in bits.
   */
  protected int engineGetKeySize(Key key)
      throws InvalidKeyException {

    int keySize;
    try {
      RSAPublicKey k = Util.getRSAPublicKey(key);
      keySize = k.getModulus().bitLength();
    }
    catch (InvalidKeyException e) {
      try {
        RSAPrivateKey k = Util.getRSAPrivateKey(key);
        keySize = k.getModulus().bitLength();
      }
      catch (InvalidKeyException ee) {
        throw new InvalidKeyException("Not an RSA key!");
      }
    }
    return keySize;
  }


  /**
   * Get the output size (based on a given input size).
   *
   * @return Always 0.
   */
  protected int engineGetOutputSize(int inputLen) {
    return 0;
  }


  /**
   * Get the parameters.
   */
  protected AlgorithmParameters engineGetParameters() {
    return null;
  }


  /**
   * Init with a key and a source of randomness (nothing else).
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException {

    engineInit(opmode, key, random);
  }


  /**
   * Init with a key and a source of randomness (nothing else).
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
      throws InvalidKeyException {

    opMode = translateMode(opmode);
    this.random = random;
    pubKey = null;
    privKey = null;
    if (key == null) {
      throw new NullPointerException("Key is null!");
    }
    else {
      try {
        pubKey = Util.getRSAPublicKey(key);
      }
      catch (InvalidKeyException ik) {
        try {
          privKey = Util.getRSAPrivateKey(key);
        }
        catch (InvalidKeyException iprk) {
          throw new InvalidKeyException("Class does not represent an RSA key: " + key.getClass().getName());
        }
      }
      catch (Exception ex) {
        if (ex instanceof InvalidKeyException) {
          throw (InvalidKeyException)ex;
        }
        throw new InvalidKeyException("Unable to init RSA key: " + ex.toString());
      }
    }

    if (paddingMode == PKCS1_PADDING && blockType != -1) {
      if (opMode == Cipher.ENCRYPT_MODE) {
        if (blockType == 2) {
          if (privKey != null) {
            throw new InvalidKeyException("Must use public key for encryption with block type 2!");
          }
        }
        else { // blockType == 0 or 1
          if (pubKey != null) {
            throw new InvalidKeyException("Must use private key for encryption with block type 0 and 1!");
          }
        }
      }
      else { // opMode == Cipher.DECRYPT_MODE
        if (blockType == 2) {
          if (pubKey != null) {
            throw new InvalidKeyException("Must use private key for decryption with block type 2!");
          }
        }
        else { // blockType == 0 or 1
          if (privKey != null) {
            throw new InvalidKeyException("Must use public key for decryption with block type 0 and 1!");
          }
        }
      }
    }

    if (paddingMode == PKCS1_PADDING) {
      // PKCS#1 padding
      if (modulusLength() < 41) {
        throw new InvalidKeyException("PKCS#1 requires a modulus of at least 328 bits!");
      }
    }
    else if (paddingMode == OAEP_PADDING) {
      // OAEP padding
      if (modulusLength() < 42) {
        throw new InvalidKeyException("OAEP requires a modulus of at least 336 bits!");
      }
      if (opMode == Cipher.ENCRYPT_MODE) {
        if (pubKey == null) {
          throw new InvalidKeyException("OAEP cannot be used to generate signatures");
        }
      }
      else {
        if (privKey == null) {
          throw new InvalidKeyException("OAEP cannot be used to verify signatures");
        }
      }
    }

  }


  /**
   * Init with a key and a source of randomness (nothing else).
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException {

    engineInit(opmode, key, random);
  }


  /**
   * Set the mode.
   */
  protected void engineSetMode(String mode)
      throws NoSuchAlgorithmException {

    if (mode.equals("ECB")) { // i.e. no defined block type
      blockType = -1;
    }
    else {
      int type;
      try {
        type = Integer.parseInt(mode);
      }
      catch (NumberFormatException ex) {
        throw new NoSuchAlgorithmException("Bad block type for PKCS1Padding");
      }

      if ((type != 0) && (type != 1) && (type != 2)) {
        throw new NoSuchAlgorithmException("Block type must be 0, 1 or 2.");
      }
      blockType = type;
    }

  }


  /**
   * Set the padding scheme.
   */
  protected void engineSetPadding(String padding)
      throws NoSuchPaddingException {

    if (padding.equalsIgnoreCase(PKCS1_PADDING_NAME)) {
      paddingMode = PKCS1_PADDING;
    }
    else if (padding.equalsIgnoreCase(NO_PADDING_NAME)) {
      paddingMode = NO_PADDING;
    }
    else if (padding.equalsIgnoreCase(SSL2_PADDING_NAME)) {
      paddingMode = SSL2_PADDING;
    }
    // OAEP uses SHA-1 for the parameter hash and MGF1, so only a name meaning SHA-1 is accepted.
    else if (padding.toUpperCase().matches(OAEP_PADDING_NAME + "(PADDING|WITHSHA-?1ANDMGF1PADDING)?")) {
      paddingMode = OAEP_PADDING;
    }
    else {
      throw new NoSuchPaddingException("Unknown padding: " + padding);
    }

  }


  // methods of javax.crypto.CipherSpi -------------------------------------------------------------

  /**
   * Unwrap a key.
   *
   * @param wrappedKey The key to be unwrapped.
   * @param wrappedKeyAlgorithm The algorithm of the key to unwrap.
   * @param wrappedKeyType The keytype of the wrapped key.
   * @return The unwrapped key.
   * @exception NoSuchAlgorithmException If the algorithm does not exist.
   * @exception InvalidKeyException If the key could not be unwrapped.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws NoSuchAlgorithmException, InvalidKeyException {

    try {
      byte[] res = engineDoFinal(wrappedKey, 0, wrappedKey.length);
      return Util.decodeKey(wrappedKeyType, wrappedKeyAlgorithm, res);
    }
    catch (BadPaddingException ex) {
      throw new InvalidKeyException("Could not unwrap key: " + ex.toString());
    }
  }


  /**
   * Not supported; always throws a RuntimeException.
   *
   * @param input The input buffer.
   * @param inputOffset The offset in input where the input starts.
   * @param inputLen The input length.
   * @param output The buffer for the result.
   * @param outputOffset The offset in output where the result is stored.
   * @return Never returns.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {

    throw new RuntimeException("Method not supported.");
  }


  /**
   * Not supported; always throws a RuntimeException.
   *
   * @param input The input buffer.
   * @param inputOffset The offset in input where the input starts.
   * @param inputLen The input length.
   * @return Never returns.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {

    throw new RuntimeException("Method not supported.");
  }


  /**
   * Wrap the given key.
   *
   * @param key The key to be wrapped.
   * @exception IllegalBlockSizeException If the input data does not contain correct length of data.
   * @exception InvalidKeyException If the given key cannot be wrapped.
   * @return The wrapped key.
   */
  protected byte[] engineWrap(Key key)
      throws InvalidKeyException, IllegalBlockSizeException {

    byte[] enc = key.getEncoded();
    if (enc == null || enc.length == 0) {
      throw new InvalidKeyException("Could not encode key for wrapping!");
    }
    try {
      return engineDoFinal(enc, 0, enc.length);
    }
    catch (BadPaddingException ex) {
      throw new InvalidKeyException("Could not wrap key: " + ex.toString());
    }
  }


  // protected methods -------------------------------------------------------------------------------

  /**
   * Get the parameters.
   *
   * @return The params.
   */
  protected java.security.AlgorithmParameters getParameters() {
    throw new RuntimeException("Method not supported.");
  }

}
