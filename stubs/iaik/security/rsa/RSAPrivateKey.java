/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. An RSA private key doing the raw RSA operation.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.KeyFactory;

public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {

	private static final long serialVersionUID = 1L;
	private final BigInteger modulus;
	private final BigInteger exponent;

	public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
		this.modulus = modulus;
		this.exponent = privateExponent;
	}

	/** The raw RSA operation, c^d mod n. */
	public BigInteger crypt(BigInteger value) {
		return value.modPow(exponent, modulus);
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPrivateExponent() {
		return exponent;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.RSAPrivateKeySpec(modulus, exponent)).getEncoded();
		} catch (java.security.GeneralSecurityException e) {
			return null;
		}
	}
}
