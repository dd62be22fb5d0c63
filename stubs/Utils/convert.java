/*
 * Stand-in for the Utils.convert class that Utils.UtilsSHA calls and this tree lacks; written
 * from that caller alone. Lower-case hex encoding of digests.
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
