/*
 * Closeable AbstractBox that adds commit, sent as a Commit action with no table, key or value.
 */
package zalsaTix.LocalServer;

import java.io.Closeable;

public abstract class Box extends AbstractBox implements Closeable {

	public Box(long address, long destAddr) {
		super(address, destAddr);
	}

	@Override
	abstract public void close();

	public CommitResult commit() {
		return this.<Object, Object, CommitResult>CallAction(null, ActionType.Commit, null, null);
	}

}
