/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. An ASN.1 OCTET STRING.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

	private final byte[] value;

	public OCTET_STRING(byte[] value) {
		this.value = value.clone();
	}

	public Object getValue() {
		return value.clone();
	}

	ASN1Primitive toPrimitive() {
		return new DEROctetString(value);
	}
}
