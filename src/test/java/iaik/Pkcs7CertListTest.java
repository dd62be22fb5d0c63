/*
 * Has the JDK encode a PKCS#7 list of two certificates read from files, then checks that
 * PKCS7CertList gives back the same certificates and the same bytes, directly, through writeTo and
 * through Java serialization. It also round-trips an empty list, refuses a malformed input and
 * pins what Utils.UtilsSHA.main prints.
 */
package iaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSParsingException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

/** PKCS7CertList as a library caller uses it. */
public class Pkcs7CertListTest {

	/** The certificates of the app's service stand-in, listed by the JDK (what keytool uses). */
	private static Certificate[] certificates() throws Exception {
		Certificate sanitel;
		// Both paths are relative to the working directory, so the test must run from the project
		// root.
		try (InputStream in = new FileInputStream("src/main/res/raw/sanitelcf.cer")) {
			sanitel = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("src/main/res/raw/certservice")) {
			trust.load(in, "medcert".toCharArray());
		}
		// Takes the first alias the store enumerates; an empty store makes nextElement throw
		// NoSuchElementException.
		return new Certificate[] { sanitel, trust.getCertificate(trust.aliases().nextElement()) };
	}

	@Test
	public void readsAListAndWritesTheSameListBack() throws Exception {
		Certificate[] certificates = certificates();
		// The list keeps the order certificates() returns, so the checks below can compare by
		// position: index 0 is the .cer file's certificate and index 1 the key store's.
		byte[] list = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certificates)).getEncoded("PKCS7");

		PKCS7CertList read = new PKCS7CertList(new ByteArrayInputStream(list));
		assertEquals(2, read.getCertificateList().length);
		assertArrayEquals(certificates[0].getEncoded(), read.getCertificateList()[0].getEncoded());
		assertArrayEquals(certificates[1].getEncoded(), read.getCertificateList()[1].getEncoded());
		assertEquals(0, read.getCRLList().length);
		// Re-encoding must reproduce the input byte for byte, not only an equivalent structure.
		assertArrayEquals(list, read.toByteArray());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		read.writeTo(written);
		assertArrayEquals(list, written.toByteArray());

		ByteArrayOutputStream serialized = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(serialized)) {
			out.writeObject(read);
			// A second object after the list shows that reading the list back consumes exactly its
			// own bytes from the stream.
			out.writeObject("after");
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized.toByteArray()))) {
			assertArrayEquals(list, ((PKCS7CertList) in.readObject()).toByteArray());
			assertEquals("after", in.readObject());
		}
	}

	@Test
	public void anEmptyListRoundTripsAndGarbageIsRefused() throws Exception {
		PKCS7CertList empty = new PKCS7CertList();
		// An empty list encodes to bytes that parse back as a list with no certificates.
		PKCS7CertList again = new PKCS7CertList(new ByteArrayInputStream(empty.toByteArray()));
		assertEquals(0, again.getCertificateList().length);
		assertArrayEquals(empty.toByteArray(), again.toByteArray());

		// Replaces the certificates of the parsed empty list with the two taken from a JDK-made
		// list; parsing its new bytes must give both.
		again.setCertificateList(new PKCS7CertList(new ByteArrayInputStream(CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(certificates())).getEncoded("PKCS7"))).getCertificateList());
		assertEquals(2, new PKCS7CertList(new ByteArrayInputStream(again.toByteArray())).getCertificateList().length);
		try {
			// Only PKCSParsingException counts as refusal here; any other exception fails the
			// test.
			new PKCS7CertList(new ByteArrayInputStream(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }));
			fail("read a list from garbage");
		} catch (PKCSParsingException expected) {
		}
	}

	@Test
	public void utilsShaPrintsWhatItPrintsNow() throws Exception {
		java.io.PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, so the buffer holds everything printed before it is read.
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			Utils.UtilsSHA.main(new String[0]);
		} finally {
			// Restored in finally, so later tests print to the console even if main throws.
			System.setOut(console);
		}
		// trim drops the line terminator that println adds.
		assertEquals("null", printed.toString().trim());
	}
}
