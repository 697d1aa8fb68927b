package zalsaTix.LocalServer.Replication;

public final class QBuffer {
	/**
	 * The replication buffer's file name for a database name.
	 */
	public static String GetBufferName(String dbName) {
		// "main" gives "main.q".
		return dbName + ".q";
	}
}
