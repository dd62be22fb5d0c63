/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. Hex encoding of digests.
 */
package Utils;

class convert {

	static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
