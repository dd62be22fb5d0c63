package iaik.security.rsa;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Implementation of the PKCS#1 standard RSA signature.
 * <p>
 * It includes the Algorithm ID of the message digest into the signature
 * block.
 * <p>
 * This class does not support parameters.
 *
 * @see iaik.pkcs.pkcs1.RSACipher
 */
public abstract class RSASignature extends Signature {

    /**
     * Passed to the cipher as its opmode. 1 and 2 are the values of Cipher.ENCRYPT_MODE and
     * Cipher.DECRYPT_MODE, so signing applies the private key and verifying recovers the block
     * with the public key.
     */
    private final static int VERIFY_MODE = 2;
    private final static int SIGN_MODE = 1;
    private final static String PADDING_SCHEME = "PKCS1Padding";
    private final static String CIPHER_MODE = "ECB";
    private final static String RSA_ALGORITHM = "RSA";

    private AlgorithmID algorithmId;
    protected MessageDigest hash;
    private RSACipherAccessor cipher;

    protected RSASignature(AlgorithmID algorithmId, MessageDigest hash) {
        // The provider name is built from the digest name, so "MD5" gives "MD5withRSA".
        super(algorithmId.getName() + "with" + RSA_ALGORITHM);
        this.algorithmId = algorithmId;
        this.hash = hash;
    }

    /**
     * This method is not supported.
     *
     * @exception InvalidParameterException This method always throws
     *  such an exception.
     */
    @Override
    protected Object engineGetParameter(String param)
        throws InvalidParameterException {
        throw new InvalidParameterException("Method not supported!");

    }

    /**
     * The <code>engineInitSign</code> method used to initialize a signature
     * object for generating signatures.
     *
     * @param key The signers private key.
     *
     * @pre key != null
     * @post this.getState() == SIGNING
     */
    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        try {
            // Each init builds a fresh cipher, so switching between signing and verifying never
            // reuses the previous key or mode.
            this.cipher = new RSACipherAccessor();
            this.cipher.setMode(CIPHER_MODE);
            this.cipher.setPadding(PADDING_SCHEME);
            this.cipher.init(SIGN_MODE, key, null);
        }
        catch(InvalidKeyException ex) {
            // Rethrown as is so a key rejection is not wrapped a second time below.
            throw ex;
        }
        catch(Exception ex) {
            // Mode or padding setup failures become InvalidKeyException, because that is the only
            // checked exception this method may throw.
            throw new InvalidKeyException("InitSign error: " + ex.toString());
        }
    }

    /**
     * The <code>engineInitVerify</code> method used to initialize a signature
     * object for verifying signatures.
     *
     * @param key The signers public key.
     *
     * @pre key != null
     * @post this.getState() == VERIFYING
     */
    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        try {
            this.cipher = new RSACipherAccessor();
            this.cipher.setMode(CIPHER_MODE);
            this.cipher.setPadding(PADDING_SCHEME);
            this.cipher.init(VERIFY_MODE, key, null);
        }
        catch(InvalidKeyException ex) {
            throw ex;
        }
        catch(Exception ex) {
            throw new InvalidKeyException("InitVerify error: " + ex.toString());
        }
    }

    /**
     * This method is not supported.
     *
     * @exception InvalidParameterException This method always throws
     *  such an exception.
     */
    @Override
    protected void engineSetParameter(String param, Object value)
        throws InvalidParameterException {
        throw new InvalidParameterException("Method not supported!");
    }

    /**
     * The <code>engineSign</code> method generates signatures for the
     * previously passed message bytes.
     *
     * @return The signature as a byte block.
     *
     * @pre this.getState() == SIGNING
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        // digest() also resets the hash, so the next signature starts from an empty message.
        byte[] digestBytes = this.hash.digest();
        ConstructedType seq = new SEQUENCE();
        /* encode the digest information first */
        seq.addComponent(this.algorithmId.toASN1Object());
        seq.addComponent(new OCTET_STRING(digestBytes));

        try {
            // This DER DigestInfo block is what PKCS1Padding pads and the private key transforms.
            byte[] digestInfo = (new ASN1(seq)).toByteArray();
            byte[] signature = this.cipher.doFinal(digestInfo, 0,
                                                   digestInfo.length);
            return signature;
        }
        catch(Exception ex) {
            throw new SignatureException("Signing error: " + ex.toString());
        }
    }

    /**
     * The <code>engineUpdate</code> allows updating any byte to the
     * underlying message digest.
     *
     * @param b The next byte to be digested.
     *
     * @pre this.getState() == VERIFYING || this.getState() == SIGNING
     */
    @Override
    protected void engineUpdate(byte b) {
        hash.update(b);
    }

    /**
     * The <code>engineUpdate</code> allows updating of a byte block to the
     * underlying message digest.
     *
     * @param buffer The buffer containing the bytes to be digested.
     * @param offset The start position in the buffer of the bytes to be digested.
     * @param length The number of the bytes to be digested.
     *
     * @pre this.getState() == VERIFYING || this.getState() == SIGNING
     * @pre buffer != null
     * @pre offset >= 0
     * @pre offset + length <= buffer.length
     */
    @Override
    protected void engineUpdate(byte[] buffer, int offset, int length) {
        hash.update(buffer, offset, length);
    }

    /**
     * The <code>engineVerify</code> method verifies the passed signature
     * for the previously passed message bytes.
     *
     * @param signature The signature to be verified.
     *
     * @return true if signature is valid, false otherwise.
     *
     * @pre this.getState() == VERIFYING
     */
    @Override
    protected boolean engineVerify(byte[] signature)
        throws SignatureException {

        // The digest is taken first, so the hash is reset even when decryption or parsing below
        // fails.
        byte[] digestBytes = this.hash.digest();
        byte[] digestInfoBytes;
        AlgorithmID decodedAlgorithmId;
        byte[] decodedDigest;

        try {
            // Bad padding or a wrong key length surfaces here and is reported as a decryption
            // error.
            digestInfoBytes = this.cipher.doFinal(signature, 0,
                                                  signature.length);
        }
        catch(Exception ex) {
            throw new SignatureException("Signature decryption error: " +
                                         ex.toString());
        }

        try {
            ASN1 decoder = new ASN1(digestInfoBytes);

            // Component 0 holds the AlgorithmIdentifier that engineSign wrote first.
            ASN1Object digestInfo = decoder.getComponentAt(0);
            decodedAlgorithmId = new AlgorithmID(digestInfo);

            ASN1Object digest = decoder.getComponentAt(1);
            // If component 1 is not an octet string, the cast fails and is reported as an ASN.1
            // format error.
            decodedDigest = (byte[])digest.getValue();

            /* check if algorithm ID encoded in the signature is the same as
               the algorithm ID of our underlying message digest */

            if(!this.algorithmId.equals(decodedAlgorithmId)) {
                // A different digest algorithm throws instead of returning false.
                throw new SignatureException("Signature AlgorithmID mismatch!");
            }

            /* compare the message digest encoded in the signature with our
               message digest */
            return CryptoUtils.equalsBlock(digestBytes, decodedDigest);
        }
        catch(SignatureException ex) {
            // Rethrown so the mismatch keeps its own message rather than becoming a format error.
            throw ex;
        }
        catch(Exception ex) {
            throw new SignatureException("Signature ASN.1 format error: " +
               ex.toString());
        }
    }
}
