/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. A PKCS structure that cannot be built or read.
 */
package iaik.pkcs;

public class PKCSException extends Exception {

	private static final long serialVersionUID = 1L;

	public PKCSException(String message) {
		super(message);
	}
}
