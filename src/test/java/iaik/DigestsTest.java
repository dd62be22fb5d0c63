/*
 * Checks the four iaik digests against the JDK's digests of the same names. Messages of several
 * lengths are fed both whole and byte by byte. A second test checks that reset and clone give each
 * digest its own state.
 */
package iaik;

import static org.junit.Assert.assertArrayEquals;

import iaik.security.md.SHA;
import iaik.security.md.SHA256;
import iaik.security.md.SHA384;
import iaik.security.md.SHA512;

import org.junit.Test;

import java.security.MessageDigest;

/** The iaik digests as a library caller uses them, against the JDK's. */
public class DigestsTest {

	private static MessageDigest[] iaik() {
		return new MessageDigest[] { new SHA(), new SHA256(), new SHA384(), new SHA512() };
	}

	/**
	 * Paired by index with what iaik() returns: entry i names the JDK algorithm that digest i must
	 * match.
	 */
	private static final String[] JDK = { "SHA-1", "SHA-256", "SHA-384", "SHA-512" };

	private static byte[] message(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// Values wrap to a byte: at i = 9, 9 * 31 + 7 = 286, which is stored as 30.
			data[i] = (byte) (i * 31 + 7);
		}
		return data;
	}

	@Test
	public void digestsMatchTheJdkWholeAndByteByByte() throws Exception {
		// Empty, short, around the 55/56 and 111/112 padding edges, one and several blocks.
		for (int length : new int[] { 0, 3, 55, 56, 64, 111, 112, 128, 129, 1000 }) {
			// 55 bytes plus the 0x80 marker and 8 length bytes fill one 64-byte block, while 56
			// needs a second; 111 and 112 do the same for 128-byte blocks with 16 length bytes.
			byte[] data = message(length);
			MessageDigest[] digests = iaik();
			for (int i = 0; i < digests.length; i++) {
				byte[] expected = MessageDigest.getInstance(JDK[i]).digest(data);
				assertArrayEquals(JDK[i] + " of " + length, expected, digests[i].digest(data));
				// digest(data) also reset the digest, so this byte-by-byte pass starts from empty
				// on the same object.
				for (byte b : data) {
					digests[i].update(b);
				}
				assertArrayEquals(JDK[i] + " bytewise of " + length, expected, digests[i].digest());
			}
		}
	}

	@Test
	public void resetAndCloneKeepTheirOwnState() throws Exception {
		byte[] head = message(100);
		byte[] tail = message(77);
		MessageDigest[] digests = iaik();
		for (int i = 0; i < digests.length; i++) {
			MessageDigest jdk = MessageDigest.getInstance(JDK[i]);
			digests[i].update(message(500));
			// The 500 bytes fed before reset must leave no trace, or both comparisons below fail.
			digests[i].reset();
			digests[i].update(head);
			// The copy holds only head, while the original goes on with tail.
			MessageDigest copy = (MessageDigest) digests[i].clone();
			digests[i].update(tail);
			jdk.update(head);
			assertArrayEquals(JDK[i] + " clone", jdk.digest(), copy.digest());
			// jdk.digest() just reset the JDK digest, so head is fed again before tail.
			jdk.update(head);
			jdk.update(tail);
			assertArrayEquals(JDK[i] + " after reset", jdk.digest(), digests[i].digest());
		}
	}
}
