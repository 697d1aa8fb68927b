/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package zalsaTix.LocalServer.E;

public class BoxDBVersionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BoxDBVersionException(String message) {
		super(message);
	}
}
