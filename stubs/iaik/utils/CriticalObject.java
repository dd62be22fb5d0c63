/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. Wipes key material.
 */
package iaik.utils;

import java.util.Arrays;

public class CriticalObject {

	/** Zeroes the array; null is allowed. */
	public static void destroy(byte[] data) {
		if (data != null) {
			Arrays.fill(data, (byte) 0);
		}
	}

	public static void destroy(int[] data) {
		if (data != null) {
			Arrays.fill(data, 0);
		}
	}
}
