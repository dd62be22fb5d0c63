/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. A raw secret key cut from a longer key.
 */
package iaik.security.cipher;

import java.util.Arrays;

class SecretKey implements javax.crypto.SecretKey {

	private static final long serialVersionUID = 1L;
	private final byte[] keyData;
	private final String algorithm;

	SecretKey(byte[] keyData, int offset, int length, String algorithm) {
		this.keyData = Arrays.copyOfRange(keyData, offset, offset + length);
		this.algorithm = algorithm;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return keyData.clone();
	}
}
