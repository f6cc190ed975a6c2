package jp.co.welrirel;

/**
 * Checked exception from build() for an invalid setting; the four constructors mirror those of Exception.
 */
public class InvalidParameterException extends Exception {
	private static final long serialVersionUID = 6458217305934786211L;

	public InvalidParameterException() {
	}

	public InvalidParameterException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidParameterException(String message) {
		super(message);
	}

	public InvalidParameterException(Throwable cause) {
		super(cause);
	}

}
