/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. Keeps the DER encoding it was read from.
 */
package iaik.x509;

public class X509Certificate {

	private final byte[] encoded;

	public X509Certificate(byte[] encoded) {
		this.encoded = encoded.clone();
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}
}
