/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. An ASN.1 value; BouncyCastle does the encoding.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public abstract class ASN1Object {

	/** The contents: the bytes of an OCTET STRING, the components of a SEQUENCE. */
	public abstract Object getValue();

	abstract ASN1Primitive toPrimitive();

	static ASN1Object of(ASN1Primitive primitive) {
		if (primitive instanceof ASN1OctetString) {
			return new OCTET_STRING(((ASN1OctetString) primitive).getOctets());
		}
		if (primitive instanceof ASN1Sequence) {
			SEQUENCE sequence = new SEQUENCE();
			for (int i = 0; i < ((ASN1Sequence) primitive).size(); i++) {
				sequence.addComponent(of(((ASN1Sequence) primitive).getObjectAt(i).toASN1Primitive()));
			}
			return sequence;
		}
		return new Other(primitive);
	}

	/** Any other value, kept as it was read. */
	private static final class Other extends ASN1Object {
		private final ASN1Primitive primitive;

		Other(ASN1Primitive primitive) {
			this.primitive = primitive;
		}

		public Object getValue() {
			return primitive;
		}

		ASN1Primitive toPrimitive() {
			return primitive;
		}
	}
}
