/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. Byte and word helpers of the ciphers and digests.
 */
package iaik.utils;

import java.util.Arrays;

public class CryptoUtils {

	/** Adds one to a big-endian counter. */
	public static void increment(byte[] counter) {
		for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--) {
		}
	}

	public static boolean equalsBlock(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/** Packs 4 bytes per int, most significant byte first. */
	public static void squashBytesToInts(byte[] in, int inOff, int[] out, int outOff, int intCount) {
		for (int i = 0; i < intCount; i++, inOff += 4) {
			out[outOff + i] = (in[inOff] & 0xFF) << 24 | (in[inOff + 1] & 0xFF) << 16 | (in[inOff + 2] & 0xFF) << 8 | (in[inOff + 3] & 0xFF);
		}
	}

	/** Packs 4 bytes per int, least significant byte first. */
	public static void squashBytesToIntsLE(byte[] in, int inOff, int[] out, int outOff, int intCount) {
		for (int i = 0; i < intCount; i++, inOff += 4) {
			out[outOff + i] = (in[inOff + 3] & 0xFF) << 24 | (in[inOff + 2] & 0xFF) << 16 | (in[inOff + 1] & 0xFF) << 8 | (in[inOff] & 0xFF);
		}
	}

	public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int intCount) {
		for (int i = 0; i < intCount; i++, outOff += 4) {
			int word = in[inOff + i];
			out[outOff] = (byte) (word >>> 24);
			out[outOff + 1] = (byte) (word >>> 16);
			out[outOff + 2] = (byte) (word >>> 8);
			out[outOff + 3] = (byte) word;
		}
	}

	public static void spreadIntsToBytesLE(int[] in, int inOff, byte[] out, int outOff, int intCount) {
		for (int i = 0; i < intCount; i++, outOff += 4) {
			int word = in[inOff + i];
			out[outOff + 3] = (byte) (word >>> 24);
			out[outOff + 2] = (byte) (word >>> 16);
			out[outOff + 1] = (byte) (word >>> 8);
			out[outOff] = (byte) word;
		}
	}

	/** dest = a XOR b over len bytes; dest may be a, at the same offset. */
	public static void xorBlock(byte[] a, int aOff, byte[] b, int bOff, byte[] dest, int destOff, int len) {
		for (int i = 0; i < len; i++) {
			dest[destOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
		}
	}

	public static void zeroBlock(byte[] block) {
		Arrays.fill(block, (byte) 0);
	}
}
