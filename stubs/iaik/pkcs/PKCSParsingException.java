/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. A PKCS structure that cannot be read.
 */
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {

	private static final long serialVersionUID = 1L;

	public PKCSParsingException(String message) {
		super(message);
	}
}
