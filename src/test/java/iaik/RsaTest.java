/*
 * Sets the package's RSA against the JDK's. It covers PKCS#1 v1.5 encryption in both directions,
 * refusal of a wrong private key or a non-RSA key, and OAEP decryption of JDK ciphertexts. It also
 * checks SHA-256 signatures for equal bytes, cross verification and the layout of the padded
 * DigestInfo, plus CryptoUtils' word packing and counter increment. Every test shares the key
 * pairs the JDK generates once.
 */
package iaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ASN1;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.md.SHA256;
import iaik.security.rsa.RSASignature;
import iaik.utils.CryptoUtils;

import org.junit.Test;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** RSACipher and RSASignature as a library caller uses them, against the JDK's RSA. */
public class RsaTest {

	/** How a caller hands RSACipher to the JCA. */
	private static final Provider PROVIDER = new Provider("IaikRsaTest", "1", "RSACipher") {
		private static final long serialVersionUID = 1L;
		{
			// Only the algorithm name is registered; for a transformation such as
			// RSA/ECB/PKCS1Padding the JCA creates RSACipher and then sets its mode and padding on
			// it.
			put("Cipher.RSA", "iaik.pkcs.pkcs1.RSACipher");
		}
	};

	/** The AlgorithmIdentifier of SHA-256 with NULL parameters, DER. */
	private static final byte[] SHA256_ID = { 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00 };

	/** How a caller makes a concrete signature from RSASignature. */
	static class Sha256WithRsa extends RSASignature {
		Sha256WithRsa() throws Exception {
			// The AlgorithmID given here is what the signature writes into the DigestInfo when
			// signing and compares against when verifying.
			super(new AlgorithmID(new ASN1(SHA256_ID).toASN1Object()), new SHA256());
		}
	}

	private static final KeyPair KEYS;
	private static final KeyPair OTHER_KEYS;
	static {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// 1024 bits make each ciphertext and signature 128 bytes, the length the tests assert
			// and index from.
			generator.initialize(1024);
			KEYS = generator.generateKeyPair();
			OTHER_KEYS = generator.generateKeyPair();
		} catch (Exception e) {
			// A static initializer can't throw a checked exception, so any generation failure is
			// wrapped.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Uses the same transformation as jdk() but goes through PROVIDER, so the two helpers differ
	 * only in implementation.
	 */
	private static Cipher iaik(int mode, java.security.Key key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", PROVIDER);
		cipher.init(mode, key);
		return cipher;
	}

	private static Cipher jdk(int mode, java.security.Key key) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher;
	}

	@Test
	public void pkcs1EncryptionInteroperatesWithTheJdk() throws Exception {
		// 16 bytes, well under the 117 that PKCS#1 v1.5 leaves in a 128-byte block (128 - 11).
		byte[] message = "RSSMRA70A01H501S".getBytes("UTF-8");
		byte[] byIaik = iaik(Cipher.ENCRYPT_MODE, KEYS.getPublic()).doFinal(message);
		assertEquals(128, byIaik.length);
		assertArrayEquals(message, jdk(Cipher.DECRYPT_MODE, KEYS.getPrivate()).doFinal(byIaik));
		byte[] byJdk = jdk(Cipher.ENCRYPT_MODE, KEYS.getPublic()).doFinal(message);
		// Decryption is checked in both directions, so each side's padding must suit the other and
		// not only itself.
		assertArrayEquals(message, iaik(Cipher.DECRYPT_MODE, KEYS.getPrivate()).doFinal(byJdk));
		// Random padding: the same message never encrypts twice the same.
		assertFalse(Arrays.equals(byIaik, iaik(Cipher.ENCRYPT_MODE, KEYS.getPublic()).doFinal(message)));
	}

	@Test
	public void wrongKeysAreRefused() throws Exception {
		byte[] encrypted = jdk(Cipher.ENCRYPT_MODE, KEYS.getPublic()).doFinal(new byte[] { 1, 2, 3 });
		try {
			// Decrypting under a different private key gives a block whose PKCS#1 padding doesn't
			// check out, and this must surface as BadPaddingException.
			iaik(Cipher.DECRYPT_MODE, OTHER_KEYS.getPrivate()).doFinal(encrypted);
			fail("decrypted with the wrong key");
		} catch (BadPaddingException expected) {
		}
		try {
			// init itself must refuse the AES key; doFinal is never reached.
			iaik(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
			fail("accepted a non-RSA key");
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	public void oaepDecryptsWhatTheJdkEncrypts() throws Exception {
		// OAEP asks the caller's "IAIK" provider for SHA-1.
		Provider sha1 = new Provider("IAIK", "1", "SHA-1") {
			private static final long serialVersionUID = 1L;
			{
				put("MessageDigest.SHA1", "iaik.security.md.SHA");
			}
		};
		// addProvider puts the provider last in preference; it is removed in finally so later
		// tests find no IAIK provider.
		Security.addProvider(sha1);
		try {
			Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			jdk.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
			// Decrypting with no padding exposes the encoded OAEP block, 0x00 followed by the
			// masked seed, so index 1 is the seed's first byte.
			Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
			raw.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
			Cipher iaik = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", PROVIDER);
			iaik.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
			byte[] message = "RSSMRA70A01H501S".getBytes("UTF-8");
			// A ciphertext whose masked seed begins with a zero byte, about one in 256.
			byte[] encrypted = jdk.doFinal(message);
			// Each try makes a fresh ciphertext, because OAEP seeds are random; missing a zero
			// byte 5000 times has a chance of (255/256)^5000, about 3e-9.
			for (int i = 0; i < 5000 && raw.doFinal(encrypted)[1] != 0; i++) {
				encrypted = jdk.doFinal(message);
			}
			// Asserts that the search succeeded, so the decryption below really covers a seed with
			// a leading zero.
			assertEquals(0, raw.doFinal(encrypted)[1]);
			assertArrayEquals(message, iaik.doFinal(encrypted));
		} finally {
			Security.removeProvider("IAIK");
		}
		// Only SHA-1 OAEP is offered.
		try {
			// NoSuchAlgorithmException and NoSuchPaddingException are both
			// GeneralSecurityExceptions, so either refusal passes.
			Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", PROVIDER);
			fail("accepted OAEP with SHA-256");
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void signaturesInteroperateWithTheJdk() throws Exception {
		byte[] message = "Certificato 20260001".getBytes("UTF-8");
		Signature iaik = new Sha256WithRsa();
		assertEquals("SHA256withRSA", iaik.getAlgorithm());
		iaik.initSign(KEYS.getPrivate());
		iaik.update(message);
		byte[] signed = iaik.sign();

		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(KEYS.getPublic());
		jdk.update(message);
		assertTrue(jdk.verify(signed));
		jdk.initSign(KEYS.getPrivate());
		jdk.update(message);
		byte[] signedByJdk = jdk.sign();
		// PKCS#1 v1.5 signing uses no randomness, so the same key and message must give identical
		// bytes.
		assertArrayEquals(signedByJdk, signed);

		iaik.initVerify(KEYS.getPublic());
		iaik.update(message);
		assertTrue(iaik.verify(signedByJdk));
		// verify reset the Signature, so this update starts a new message, which the JDK's
		// signature must not match.
		iaik.update("Certificato 20260002".getBytes("UTF-8"));
		assertFalse(iaik.verify(signedByJdk));
		iaik.update(message);
		try {
			// The SHA-1 signature's DigestInfo names another algorithm; the test requires an
			// exception with this exact text rather than a false result.
			iaik.verify(sha1Signature(message));
			fail("verified a signature of another digest");
		} catch (SignatureException expected) {
			assertEquals("Signature AlgorithmID mismatch!", expected.getMessage());
		}
	}

	/** A SHA-1 signature of the message: its DigestInfo names another algorithm. */
	private static byte[] sha1Signature(byte[] message) throws Exception {
		Signature sha1 = Signature.getInstance("SHA1withRSA");
		sha1.initSign(KEYS.getPrivate());
		sha1.update(message);
		return sha1.sign();
	}

	@Test
	public void theSignatureCarriesADerDigestInfo() throws Exception {
		byte[] message = "Certificato 20260001".getBytes("UTF-8");
		Signature iaik = new Sha256WithRsa();
		iaik.initSign(KEYS.getPrivate());
		iaik.update(message);
		Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
		raw.init(Cipher.DECRYPT_MODE, KEYS.getPublic());
		// Decrypting with the public key and no padding exposes the signed block: 0x00 0x01, then
		// 0xFF fill, then a 0x00 separator, with the DigestInfo at the end.
		byte[] block = raw.doFinal(iaik.sign());
		byte[] digestInfo = Arrays.copyOfRange(block, block.length - 51, block.length);
		// 51 bytes: a 2-byte SEQUENCE header (0x31 = 49 bytes follow), the 15-byte algorithm
		// identifier, a 2-byte OCTET STRING header for 32 bytes, and the 32-byte digest: 2 + 15 +
		// 2 + 32 = 51.
		byte[] expected = new byte[51];
		System.arraycopy(new byte[] { 0x30, 0x31 }, 0, expected, 0, 2);
		System.arraycopy(SHA256_ID, 0, expected, 2, SHA256_ID.length);
		expected[17] = 0x04;
		expected[18] = 0x20;
		System.arraycopy(java.security.MessageDigest.getInstance("SHA-256").digest(message), 0, expected, 19, 32);
		assertArrayEquals(expected, digestInfo);
		// The separator sits just before the DigestInfo, and the last fill byte sits just before
		// the separator.
		assertEquals(0, block[block.length - 52]);
		assertEquals((byte) 0xFF, block[block.length - 53]);
	}

	@Test
	public void wordPackingKeepsItsByteOrders() {
		byte[] bytes = { 1, 2, 3, 4, 5, 6, 7, 8 };
		int[] words = new int[2];
		CryptoUtils.squashBytesToInts(bytes, 0, words, 0, 2);
		// Big-endian: the first byte becomes the high byte, so 1, 2, 3, 4 gives 0x01020304.
		assertArrayEquals(new int[] { 0x01020304, 0x05060708 }, words);
		CryptoUtils.squashBytesToIntsLE(bytes, 0, words, 0, 2);
		assertArrayEquals(new int[] { 0x04030201, 0x08070605 }, words);
		byte[] back = new byte[8];
		// Spreading the little-endian words back in little-endian order restores the bytes.
		CryptoUtils.spreadIntsToBytesLE(words, 0, back, 0, 2);
		assertArrayEquals(bytes, back);
		CryptoUtils.spreadIntsToBytes(new int[] { 0x01020304, 0x05060708 }, 0, back, 0, 2);
		assertArrayEquals(bytes, back);
		byte[] counter = { 0, 0, 0, (byte) 0xFF };
		// The carry runs right to left: the last byte 0xFF wraps to 0 and the byte before it goes
		// from 0 to 1.
		CryptoUtils.increment(counter);
		assertArrayEquals(new byte[] { 0, 0, 1, 0 }, counter);
	}
}
