/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. The default random source.
 */
package iaik.security.random;

import java.security.SecureRandom;

public class SecRandom {

	private static final SecureRandom DEFAULT = new SecureRandom();

	public static SecureRandom getDefault() {
		return DEFAULT;
	}
}
