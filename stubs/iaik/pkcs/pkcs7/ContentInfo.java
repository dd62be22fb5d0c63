/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. A PKCS#7 ContentInfo holding a SignedData.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import java.io.IOException;
import java.io.InputStream;

public class ContentInfo {

	private final SignedData content;

	/** Reads one ContentInfo from the stream, and no further. */
	public ContentInfo(InputStream in) throws PKCSParsingException, IOException {
		ASN1Primitive read = new ASN1InputStream(in).readObject();
		if (read == null) {
			throw new PKCSParsingException("No ContentInfo in the stream");
		}
		org.bouncycastle.asn1.pkcs.ContentInfo info;
		try {
			info = org.bouncycastle.asn1.pkcs.ContentInfo.getInstance(read);
			if (!PKCSObjectIdentifiers.signedData.equals(info.getContentType())) {
				throw new PKCSParsingException("Content is not SignedData: " + info.getContentType());
			}
			content = SignedData.of(org.bouncycastle.asn1.pkcs.SignedData.getInstance(info.getContent()));
		} catch (IllegalArgumentException e) {
			throw new PKCSParsingException("Not a PKCS#7 ContentInfo: " + e.getMessage());
		}
	}

	public ContentInfo(SignedData content) {
		this.content = content;
	}

	public Object getContent() {
		return content;
	}

	public byte[] toByteArray() throws PKCSException {
		try {
			return new org.bouncycastle.asn1.pkcs.ContentInfo(PKCSObjectIdentifiers.signedData, content.toBc()).getEncoded(ASN1Encoding.DL);
		} catch (IOException e) {
			throw new PKCSException(e.toString());
		}
	}

	public ASN1Object toASN1Object() throws PKCSException {
		try {
			return new ASN1(toByteArray()).toASN1Object();
		} catch (IOException e) {
			throw new PKCSException(e.toString());
		}
	}
}
