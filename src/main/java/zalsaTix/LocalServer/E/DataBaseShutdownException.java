/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package zalsaTix.LocalServer.E;

public class DataBaseShutdownException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataBaseShutdownException(String message) {
		super(message);
	}
}
