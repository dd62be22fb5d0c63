/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. Key conversions.
 */
package iaik.utils;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util {

	/** The key as an RSA public key; any other key is refused. */
	public static RSAPublicKey getRSAPublicKey(Key key) throws InvalidKeyException {
		if (key instanceof RSAPublicKey) {
			return (RSAPublicKey) key;
		}
		if (key instanceof java.security.interfaces.RSAPublicKey) {
			java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey) key;
			return new RSAPublicKey(rsa.getModulus(), rsa.getPublicExponent());
		}
		throw new InvalidKeyException("Not an RSA public key: " + (key == null ? null : key.getClass().getName()));
	}

	/** The key as an RSA private key; any other key is refused. */
	public static RSAPrivateKey getRSAPrivateKey(Key key) throws InvalidKeyException {
		if (key instanceof RSAPrivateKey) {
			return (RSAPrivateKey) key;
		}
		if (key instanceof java.security.interfaces.RSAPrivateKey) {
			java.security.interfaces.RSAPrivateKey rsa = (java.security.interfaces.RSAPrivateKey) key;
			return new RSAPrivateKey(rsa.getModulus(), rsa.getPrivateExponent());
		}
		throw new InvalidKeyException("Not an RSA private key: " + (key == null ? null : key.getClass().getName()));
	}

	/** Rebuilds a key of type Cipher.PUBLIC_KEY (X.509), PRIVATE_KEY (PKCS#8) or SECRET_KEY (raw). */
	public static Key decodeKey(int keyType, String algorithm, byte[] encoded) throws NoSuchAlgorithmException, InvalidKeyException {
		try {
			switch (keyType) {
			case Cipher.PUBLIC_KEY:
				return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
			case Cipher.PRIVATE_KEY:
				return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
			case Cipher.SECRET_KEY:
				return new SecretKeySpec(encoded, algorithm);
			default:
				throw new InvalidKeyException("Unknown key type " + keyType);
			}
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e.toString());
		}
	}
}
