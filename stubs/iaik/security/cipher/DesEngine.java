/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. Single DES on a block that the caller has already
 * initial-permuted: process is IP(DES(FP(block))), DES being the JDK's DES/ECB/NoPadding.
 */
package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class DesEngine {

	/** The DES initial permutation: output bit i (from the most significant) is input bit IP[i]. */
	private static final int[] IP = { 58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4, 62, 54, 46, 38, 30, 22, 14, 6,
			64, 56, 48, 40, 32, 24, 16, 8, 57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3, 61, 53, 45, 37, 29, 21, 13, 5,
			63, 55, 47, 39, 31, 23, 15, 7 };
	private static final int[] FP = new int[64];
	static {
		for (int i = 0; i < 64; i++) {
			FP[IP[i] - 1] = i + 1;
		}
	}

	private Cipher des;

	/** Mode 1 encrypts, 2 decrypts; the parameters (an IV of the outer mode) are not DES's. */
	void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
		byte[] raw = key.getEncoded();
		if (!"RAW".equals(key.getFormat()) || raw == null || raw.length != 8) {
			throw new InvalidKeyException("DES key must be RAW and 8 bytes long!");
		}
		try {
			des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "DES"));
		} catch (GeneralSecurityException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	void process(int[] words) {
		finalPermutation(words);
		byte[] block = new byte[8];
		CryptoUtils.spreadIntsToBytes(words, 0, block, 0, 2);
		try {
			des.doFinal(block, 0, 8, block, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		CryptoUtils.squashBytesToInts(block, 0, words, 0, 2);
		initialPermutation(words);
	}

	static void initialPermutation(int[] words) {
		permute(words, IP);
	}

	static void finalPermutation(int[] words) {
		permute(words, FP);
	}

	/** Permutes the 64 bits of words[0] (high) and words[1] (low). */
	private static void permute(int[] words, int[] table) {
		long in = ((long) words[0] << 32) | (words[1] & 0xFFFFFFFFL);
		long out = 0;
		for (int i = 0; i < 64; i++) {
			out = (out << 1) | ((in >>> (64 - table[i])) & 1);
		}
		words[0] = (int) (out >>> 32);
		words[1] = (int) out;
	}
}
