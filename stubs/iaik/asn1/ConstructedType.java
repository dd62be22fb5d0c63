/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. An ASN.1 value made of components.
 */
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

public abstract class ConstructedType extends ASN1Object {

	final List<ASN1Object> components = new ArrayList<ASN1Object>();

	public void addComponent(ASN1Object component) {
		components.add(component);
	}

	public Object getValue() {
		return components.toArray(new ASN1Object[0]);
	}
}
