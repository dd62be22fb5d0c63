/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. An AlgorithmIdentifier: an OID and its parameters.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AlgorithmID {

	private static final Map<String, String> NAMES = new HashMap<String, String>();
	static {
		NAMES.put("1.2.840.113549.2.5", "MD5");
		NAMES.put("1.3.14.3.2.26", "SHA1");
		NAMES.put("2.16.840.1.101.3.4.2.4", "SHA224");
		NAMES.put("2.16.840.1.101.3.4.2.1", "SHA256");
		NAMES.put("2.16.840.1.101.3.4.2.2", "SHA384");
		NAMES.put("2.16.840.1.101.3.4.2.3", "SHA512");
	}

	private final AlgorithmIdentifier identifier;

	public AlgorithmID(ASN1Object object) throws IOException {
		identifier = AlgorithmIdentifier.getInstance(new ASN1(object).toByteArray());
	}

	/** The digest name for a known digest OID, else the dotted OID. */
	public String getName() {
		String id = identifier.getAlgorithm().getId();
		return NAMES.containsKey(id) ? NAMES.get(id) : id;
	}

	public ASN1Object toASN1Object() {
		try {
			return new ASN1(identifier.getEncoded(ASN1Encoding.DER)).toASN1Object();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Equal when the OID and the parameters are. */
	public boolean equals(Object other) {
		return other instanceof AlgorithmID && identifier.equals(((AlgorithmID) other).identifier);
	}

	public int hashCode() {
		return identifier.hashCode();
	}
}
