package zalsaTix.LocalServer.Replication;

import zalsaTix.bytecodes.DatabaseCore;

import java.io.Closeable;

/**
 * Told of each committed batch that carries schema changes. A local database passes none.
 */
public interface IBoxRecycler extends Closeable {
	/**
	 * Implementations are also Closeable and must release their resources on close.
	 */
	void signal(DatabaseCore.Transaction transaction);
}
