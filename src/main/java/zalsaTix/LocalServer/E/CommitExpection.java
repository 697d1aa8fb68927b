/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package zalsaTix.LocalServer.E;

public class CommitExpection extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CommitExpection(String message) {
		super(message);
	}
}
