/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. A degenerate PKCS#7 SignedData: certificates and CRLs, no signers.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DLSet;

import java.io.IOException;

/**
 * Holds certificates and CRLs as a degenerate SignedData. `of` reads only data-typed content with
 * no signer infos and throws PKCSParsingException otherwise. `toBc` always writes version 1, empty
 * digest-algorithm and signer-info sets, and no content. This stub carries no signers, unlike
 * IAIK's SignedData, which also builds and reads signer infos.
 */
public class SignedData {

	private final ObjectID contentType;
	private X509Certificate[] certificates = new X509Certificate[0];
	private X509CRL[] crls = new X509CRL[0];

	public SignedData(ObjectID contentType) {
		this.contentType = contentType;
	}

	public X509Certificate[] getCertificates() {
		return certificates.clone();
	}

	public X509CRL[] getCRLs() {
		return crls.clone();
	}

	public void setCertificates(X509Certificate[] certificates) {
		this.certificates = certificates == null ? new X509Certificate[0] : certificates.clone();
	}

	public void setCRLs(X509CRL[] crls) {
		this.crls = crls == null ? new X509CRL[0] : crls.clone();
	}

	org.bouncycastle.asn1.pkcs.SignedData toBc() throws IOException {
		ASN1EncodableVector certs = new ASN1EncodableVector();
		for (X509Certificate certificate : certificates) {
			certs.add(ASN1Primitive.fromByteArray(certificate.getEncoded()));
		}
		ASN1EncodableVector revocations = new ASN1EncodableVector();
		for (X509CRL crl : crls) {
			revocations.add(ASN1Primitive.fromByteArray(crl.getEncoded()));
		}
		return new org.bouncycastle.asn1.pkcs.SignedData(new ASN1Integer(1), new DLSet(),
				new org.bouncycastle.asn1.pkcs.ContentInfo(new ASN1ObjectIdentifier(contentType.toString()), null),
				certs.size() > 0 ? new DLSet(certs) : null, revocations.size() > 0 ? new DLSet(revocations) : null, new DLSet());
	}

	static SignedData of(org.bouncycastle.asn1.pkcs.SignedData parsed) throws IOException, PKCSParsingException {
		if (!ObjectID.pkcs7_data.toString().equals(parsed.getContentInfo().getContentType().getId())
				|| parsed.getSignerInfos().size() > 0) {
			throw new PKCSParsingException("Not a certificate list");
		}
		SignedData data = new SignedData(ObjectID.pkcs7_data);
		ASN1Set certs = parsed.getCertificates();
		data.certificates = new X509Certificate[certs == null ? 0 : certs.size()];
		for (int i = 0; i < data.certificates.length; i++) {
			data.certificates[i] = new X509Certificate(encode(certs.getObjectAt(i)));
		}
		ASN1Set revocations = parsed.getCRLs();
		data.crls = new X509CRL[revocations == null ? 0 : revocations.size()];
		for (int i = 0; i < data.crls.length; i++) {
			data.crls[i] = new X509CRL(encode(revocations.getObjectAt(i)));
		}
		return data;
	}

	private static byte[] encode(ASN1Encodable value) throws IOException {
		return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
	}
}
