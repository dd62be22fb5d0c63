/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. An ASN.1 SEQUENCE.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;

public class SEQUENCE extends ConstructedType {

	ASN1Primitive toPrimitive() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (ASN1Object component : components) {
			vector.add(component.toPrimitive());
		}
		return new DLSequence(vector);
	}
}
