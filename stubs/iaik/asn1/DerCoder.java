/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. Writes ASN.1 values.
 */
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class DerCoder {

	public static void encodeTo(ASN1Object object, OutputStream out) throws IOException {
		out.write(new ASN1(object).toByteArray());
	}
}
