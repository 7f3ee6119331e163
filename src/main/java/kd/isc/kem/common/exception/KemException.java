/*
 * Unchecked exception carrying only a message, for failed subscription operations.
 */
package kd.isc.kem.common.exception;

public class KemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KemException(String message) {
		super(message);
	}
}
