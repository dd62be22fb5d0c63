/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. An unexpected internal failure.
 */
package iaik.utils;

public class InternalErrorException extends RuntimeException {

	public InternalErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
