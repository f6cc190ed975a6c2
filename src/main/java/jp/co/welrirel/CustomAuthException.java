/*
 * Checked exception that AwsCustomAuthProvider.fetchToken throws for every failure, usually
 * wrapping the underlying cause.
 */
package jp.co.welrirel;

public class CustomAuthException extends Exception {
	private static final long serialVersionUID = -1096379876761391678L;

	public CustomAuthException() {
	}

	public CustomAuthException(String message, Throwable cause) {
		super(message, cause);
	}

	public CustomAuthException(String message) {
		super(message);
	}

	public CustomAuthException(Throwable cause) {
		super(cause);
	}

}
