/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. Encodes an ASN.1 value and decodes one from its encoding.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

public class ASN1 {

	private final ASN1Object object;

	public ASN1(ASN1Object object) {
		this.object = object;
	}

	public ASN1(byte[] encoded) throws IOException {
		this.object = ASN1Object.of(ASN1Primitive.fromByteArray(encoded));
	}

	/** The encoding: DER, with SET OF components in DER's sorted order, as the JDK writes PKCS#7. */
	public byte[] toByteArray() throws IOException {
		return object.toPrimitive().getEncoded(ASN1Encoding.DL);
	}

	public ASN1Object toASN1Object() {
		return object;
	}

	/** Component i of the value, which must be constructed. */
	public ASN1Object getComponentAt(int i) {
		return ((ConstructedType) object).components.get(i);
	}
}
