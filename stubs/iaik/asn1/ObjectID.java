/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. An object identifier.
 */
package iaik.asn1;

public class ObjectID {

	/** PKCS#7 data, 1.2.840.113549.1.7.1. */
	public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1");

	private final String id;

	private ObjectID(String id) {
		this.id = id;
	}

	/** The dotted form. */
	public String toString() {
		return id;
	}
}
