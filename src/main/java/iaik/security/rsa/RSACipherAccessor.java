package iaik.security.rsa;

import iaik.pkcs.pkcs1.RSACipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * This class is needed in order to have access to the protected
 * methods of the RSACipher class.
 */
class RSACipherAccessor extends RSACipher {

  /**
   * Constructor.
   */
  public RSACipherAccessor()
  {}
    
    
  /**
   * The protected engine methods of RSACipher are reachable here. Since this class shares
   * RSASignature's package, these wrappers are callable from it.
   */
  protected byte[] doFinal(byte[] input, int offset, int inputLen) throws Exception {
    return super.engineDoFinal(input, offset, inputLen);
  }

    
  /**
   * The opmode follows the Cipher constants, and a null random is passed by RSASignature.
   */
  protected void init(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
    {
      super.engineInit(opmode, key, random);
    }

    
  protected void setMode(String mode) throws NoSuchAlgorithmException {
    super.engineSetMode(mode);
  }

    
  protected void setPadding(String paddingScheme) throws Exception {
    super.engineSetPadding(paddingScheme);
  }
    
}
