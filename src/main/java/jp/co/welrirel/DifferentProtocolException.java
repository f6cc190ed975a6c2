/*
 * Checked exception whose four constructors pass the given message and cause straight to
 * Exception.
 */
package jp.co.welrirel;

public class DifferentProtocolException extends Exception {
	private static final long serialVersionUID = 2072399741041795450L;

	public DifferentProtocolException() {
	}

	public DifferentProtocolException(String message, Throwable cause) {
		super(message, cause);
	}

	public DifferentProtocolException(String message) {
		super(message);
	}

	public DifferentProtocolException(Throwable cause) {
		super(cause);
	}

}
