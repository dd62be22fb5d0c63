/*
 * Drives TripleDesCipher, Rc4Cipher, Rc5Cipher and the CBC and OFB mode wrappers through
 * BaseCipher's own init, setMode and per-block calls. Results are compared with the JDK's DESede
 * and ARCFOUR and with BouncyCastle's RC5-32. Direction is passed as 1 to encrypt and 2 to
 * decrypt; chaining 1 is compared with ECB and 2 with CBC, and 5 is used with OfbModeCipher.
 * Further tests cover random IVs, RC5 parameters, refused keys and PKCS5 padding.
 */
package iaik.security.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.bouncycastle.crypto.engines.RC532Engine;
import org.bouncycastle.crypto.params.RC5Parameters;
import org.junit.Test;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The package's ciphers, which only its own code can build, against the JDK and BouncyCastle. */
public class CiphersTest {

	/**
	 * Three 8-byte DES keys, an IV of one 8-byte block, and 40 bytes of data, which is five whole
	 * blocks, so the NoPadding transformations accept it.
	 */
	private static final byte[] KEY24 = bytes(24, 3);
	private static final byte[] IV = bytes(8, 101);
	private static final byte[] DATA = bytes(40, 17);

	private static byte[] bytes(int length, int seed) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// Values wrap to a byte: seed 3 at i = 7 gives 262, which is stored as 6.
			data[i] = (byte) (seed + i * 37);
		}
		return data;
	}

	/** Runs the cipher block by block over the data. */
	private static byte[] run(BaseCipher cipher, boolean encrypt, byte[] data) throws Exception {
		byte[] out = new byte[data.length];
		int step = cipher.getBlockSize();
		// Assumes the data length is a multiple of the block size; each block is written at its
		// own offset in out.
		for (int off = 0; off < data.length; off += step) {
			if (encrypt) {
				cipher.encryptBlock(data, off, step, out, off);
			} else {
				cipher.decryptBlock(data, off, step, out, off);
			}
		}
		return out;
	}

	private static BaseCipher init(BaseCipher cipher, int mode, int chaining, Key key, AlgorithmParameterSpec params) throws Exception {
		// The chaining mode is set before init.
		cipher.setMode(chaining, 0);
		cipher.init(mode, key, params, null);
		return cipher;
	}

	private static byte[] jdk(String transformation, int mode, Key key, byte[] data, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		// ECB and ARCFOUR take no IV, so the JDK cipher is initialised without one.
		if (iv == null) {
			cipher.init(mode, key);
		} else {
			cipher.init(mode, key, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	@Test
	public void tripleDesMatchesTheJdkInEcbAndCbc() throws Exception {
		Key key = new SecretKeySpec(KEY24, "DESede");
		byte[] ecb = run(init(new TripleDesCipher(), 1, 1, key, null), true, DATA);
		assertArrayEquals(jdk("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, DATA, null), ecb);
		// A fresh instance in decrypt mode must undo the ECB output.
		assertArrayEquals(DATA, run(init(new TripleDesCipher(), 2, 1, key, null), false, ecb));

		// Two-key triple DES: the third key is the first.
		Key twoKeys = new SecretKeySpec(Arrays.copyOf(KEY24, 16), "DESede");
		// expanded becomes K1 K2 K1: copyOf keeps all 24 bytes, and the arraycopy overwrites bytes
		// 16 to 23 with bytes 0 to 7.
		byte[] expanded = Arrays.copyOf(KEY24, 24);
		System.arraycopy(KEY24, 0, expanded, 16, 8);
		assertArrayEquals(jdk("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, new SecretKeySpec(expanded, "DESede"), DATA, null),
				run(init(new TripleDesCipher(), 1, 1, twoKeys, null), true, DATA));

		// Both sides use the same IV, since the CBC output depends on it.
		byte[] cbc = run(init(new CbcModeCipher(new TripleDesCipher()), 1, 2, key, new IvParameterSpec(IV)), true, DATA);
		assertArrayEquals(jdk("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, DATA, IV), cbc);
		assertArrayEquals(DATA, run(init(new CbcModeCipher(new TripleDesCipher()), 2, 2, key, new IvParameterSpec(IV)), false, cbc));
	}

	@Test
	public void rc4MatchesTheJdk() throws Exception {
		Key key = new SecretKeySpec(bytes(16, 9), "RC4");
		byte[] data = bytes(37, 5);
		Rc4Cipher rc4 = new Rc4Cipher();
		rc4.init(1, key, (AlgorithmParameterSpec) null, null);
		byte[] encrypted = new byte[data.length];
		rc4.encryptBlock(data, 0, 20, encrypted, 0);
		// Two calls of 20 and 17 bytes must continue one keystream, which has to equal the JDK's
		// single pass over all 37 bytes.
		rc4.encryptBlock(data, 20, 17, encrypted, 20);
		assertArrayEquals(jdk("ARCFOUR", Cipher.ENCRYPT_MODE, key, data, null), encrypted);
	}

	@Test
	public void rc5MatchesBouncyCastle() throws Exception {
		byte[] key = bytes(16, 21);
		RC532Engine reference = new RC532Engine();
		// 12 rounds with a 16-byte key and 8-byte blocks; Rc5Cipher is given no parameters and
		// must produce the same output, so its default must be 12 rounds.
		reference.init(true, new RC5Parameters(key, 12));
		byte[] expected = new byte[DATA.length];
		for (int off = 0; off < DATA.length; off += 8) {
			reference.processBlock(DATA, off, expected, off);
		}
		Rc5Cipher rc5 = new Rc5Cipher();
		byte[] encrypted = run(init(rc5, 1, 1, new SecretKeySpec(key, "RC5"), null), true, DATA);
		assertArrayEquals(expected, encrypted);
		assertArrayEquals(DATA, run(init(new Rc5Cipher(), 2, 1, new SecretKeySpec(key, "RC5"), null), false, encrypted));

		// Its own CBC, with the IV and rounds of an RC5ParameterSpec.
		RC5ParameterSpec spec = new RC5ParameterSpec(16, 16, 32, IV);
		// spec is version 16, 16 rounds, 32-bit words and the shared IV.
		byte[] cbc = run(init(new Rc5Cipher(), 1, 2, new SecretKeySpec(key, "RC5"), spec), true, DATA);
		// The same key and IV with 12 rounds give different output, which shows the spec's round
		// count is used.
		assertFalse(Arrays.equals(cbc, run(init(new Rc5Cipher(), 1, 2, new SecretKeySpec(key, "RC5"), new RC5ParameterSpec(16, 12, 32, IV)), true, DATA)));
		assertArrayEquals(DATA, run(init(new Rc5Cipher(), 2, 2, new SecretKeySpec(key, "RC5"), spec), false, cbc));
	}

	/** The parameters provider that a caller registers under the name Rc5Cipher asks for. */
	public static class Rc5Parameters extends AlgorithmParametersSpi {
		/**
		 * The JCA creates this class by name through a public no-argument constructor, so it stays
		 * public and static; it only holds the spec it was initialised with and hands it back for
		 * any class asked for.
		 */
		private RC5ParameterSpec spec;

		protected void engineInit(AlgorithmParameterSpec paramSpec) {
			spec = (RC5ParameterSpec) paramSpec;
		}

		protected void engineInit(byte[] params) {
			// Only spec-based initialisation is supported; the byte-array forms throw.
			throw new UnsupportedOperationException();
		}

		protected void engineInit(byte[] params, String format) {
			throw new UnsupportedOperationException();
		}

		@SuppressWarnings("unchecked")
		protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) {
			return (T) spec;
		}

		protected byte[] engineGetEncoded() {
			// No encoded form is produced, in either variant.
			return null;
		}

		protected byte[] engineGetEncoded(String format) {
			return null;
		}

		protected String engineToString() {
			return "RC5";
		}
	}

	@Test
	public void rc5ParametersCarryItsIv() throws Exception {
		Provider provider = new Provider("IAIK", "1", "RC5 parameters") {
			private static final long serialVersionUID = 1L;
			{
				// Registered under the provider name IAIK and removed in finally, so other tests
				// don't see it.
				put("AlgorithmParameters.RC5", Rc5Parameters.class.getName());
			}
		};
		Security.addProvider(provider);
		try {
			// Only an IV is given and no round count; the parameters must still report 12 rounds.
			Rc5Cipher rc5 = (Rc5Cipher) init(new Rc5Cipher(), 1, 2, new SecretKeySpec(bytes(16, 21), "RC5"), new IvParameterSpec(IV));
			AlgorithmParameters params = rc5.getParameters();
			RC5ParameterSpec spec = params.getParameterSpec(RC5ParameterSpec.class);
			assertArrayEquals(IV, spec.getIV());
			assertEquals(12, spec.getRounds());
			// engineGetIV must return the same IV that went in.
			assertArrayEquals(IV, rc5.engineGetIV());
		} finally {
			Security.removeProvider("IAIK");
		}
	}

	@Test
	public void chainingModesDecryptWhatTheyEncrypt() throws Exception {
		Key key = new SecretKeySpec(bytes(16, 9), "RC4");
		for (BaseCipher[] pair : new BaseCipher[][] { { new OfbModeCipher(new TripleDesCipher()), new OfbModeCipher(new TripleDesCipher()) },
				{ new CbcModeCipher(new Rc4Cipher()), new CbcModeCipher(new Rc4Cipher()) } }) {
			// Compares the wrapper's name with RC4 to pick the 16-byte RC4 key; the OFB pair gets
			// the triple DES key.
			Key k = pair[0].getName().equals("RC4") ? key : new SecretKeySpec(KEY24, "DESede");
			int chaining = pair[0] instanceof OfbModeCipher ? 5 : 2;
			// No parameters are given, so the encrypting instance supplies its own IV.
			BaseCipher encrypt = init(pair[0], 1, chaining, k, null);
			byte[] encrypted = run(encrypt, true, DATA);
			assertFalse(Arrays.equals(DATA, encrypted));
			// Without parameters a random IV was made; decrypting needs it.
			byte[] iv = encrypt.engineGetIV();
			assertEquals(encrypt.getBlockSize(), iv.length);
			// A separate instance decrypts with nothing but the key and that IV.
			assertArrayEquals(DATA, run(init(pair[1], 2, chaining, k, new IvParameterSpec(iv)), false, encrypted));
		}
		try {
			// CBC decryption without an IV must already fail in init with
			// InvalidAlgorithmParameterException.
			init(new CbcModeCipher(new TripleDesCipher()), 2, 2, new SecretKeySpec(KEY24, "DESede"), null);
			fail("decrypted without an IV");
		} catch (java.security.InvalidAlgorithmParameterException expected) {
		}
	}

	@Test
	public void keysOfTheWrongFormatAreRefused() throws Exception {
		Key encoded = new Key() {
			private static final long serialVersionUID = 1L;

			public String getAlgorithm() {
				return "DESede";
			}

			public String getFormat() {
				// The key reports X.509 instead of RAW, although its bytes would make a valid
				// 24-byte triple DES key.
				return "X.509";
			}

			public byte[] getEncoded() {
				return KEY24.clone();
			}
		};
		for (BaseCipher cipher : new BaseCipher[] { new TripleDesCipher(), new Rc4Cipher(), new Rc5Cipher() }) {
			try {
				// Each of the three ciphers must refuse this key in init with InvalidKeyException.
				init(cipher, 1, 1, encoded, null);
				fail(cipher.getName() + " took a non-RAW key");
			} catch (InvalidKeyException expected) {
			}
		}
		try {
			// 16- and 24-byte keys are accepted above; an 8-byte key must be refused.
			init(new TripleDesCipher(), 1, 1, new SecretKeySpec(bytes(8, 1), "DESede"), null);
			fail("took an 8-byte triple DES key");
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	public void pkcs5PaddingPadsEveryLengthAndRefusesABadPadByte() throws Exception {
		PKCS5PaddingScheme padding = new PKCS5PaddingScheme();
		padding.setBlockSize(8);
		for (int length = 0; length <= 16; length++) {
			// Eight spare bytes leave room for up to a whole block of pad.
			byte[] buffer = new byte[length + 8];
			int padded = padding.pad(buffer, 0, length);
			// The pad always runs to the next block boundary above the data: 5 bytes get 3, 8
			// bytes get a whole block of 8, and 16 bytes get 8 more.
			assertEquals((length / 8 + 1) * 8, length + padded);
			// The last pad byte holds the pad count.
			assertEquals(padded, buffer[length + padded - 1]);
			assertEquals(length, padding.unpad(buffer, 0, length + padded));
		}
		// 0 and 9 fall outside 1 to 8 for this block size, and 0xFF is outside that range too.
		for (byte bad : new byte[] { 0, 9, (byte) 0xFF }) {
			try {
				padding.unpad(new byte[] { 1, 2, 3, 4, 5, 6, 7, bad }, 0, 8);
				fail("accepted pad byte " + bad);
			} catch (BadPaddingException expected) {
			}
		}
	}
}
