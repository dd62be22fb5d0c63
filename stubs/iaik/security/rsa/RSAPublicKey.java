/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. An RSA public key doing the raw RSA operation.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.KeyFactory;

public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

	private static final long serialVersionUID = 1L;
	private final BigInteger modulus;
	private final BigInteger exponent;

	public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		this.modulus = modulus;
		this.exponent = publicExponent;
	}

	/** The raw RSA operation, m^e mod n. */
	public BigInteger crypt(BigInteger value) {
		return value.modPow(exponent, modulus);
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPublicExponent() {
		return exponent;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(modulus, exponent)).getEncoded();
		} catch (java.security.GeneralSecurityException e) {
			return null;
		}
	}
}
