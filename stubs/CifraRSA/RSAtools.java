/*
 * Stand-in for the CifraRSA library, which no package registry serves. It does the work its
 * callers (SanitelCypherUtil, UtilityCF) need: RSA encryption, PKCS#1 v1.5, with the public key
 * of an X.509 certificate file. The JDK does the cryptography.
 */
package CifraRSA;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

public class RSAtools {

	/**
	 * Encrypts text (UTF-8) with the public key of the certificate at certPath and puts the
	 * cipher bytes in out[0].
	 */
	public void Cifra_cf2(String text, byte[][] out, String certPath) throws Exception {
		Certificate certificate;
		try (InputStream in = new FileInputStream(certPath)) {
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
		out[0] = cipher.doFinal(text.getBytes("UTF-8"));
	}
}
