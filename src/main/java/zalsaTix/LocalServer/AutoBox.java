/*
 * Runs each call against a Database as its own short unit of work. It opens a fresh Box through
 * cube on the stored address, performs the operation, commits where the operation writes, and
 * closes the box in a finally block. Commit results pass through Assert, so a non-OK commit
 * surfaces as an exception rather than a false return. Subclasses can use the protected
 * constructor with Open to set the database later.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.SimpleList;

public class AutoBox {
	private Database ldb;
	private long destAddress;

	protected AutoBox() {
	}

	public AutoBox(Database ldb, long address) {
		Open(ldb, address);
	}

	protected void Open(Database ldb, long address) {
		this.ldb = ldb;
		this.destAddress = address;
	}

	/**
	 * Empty hook run once per element before that element's insert, with the open box and the
	 * table name; subclasses can override it to prepare the element.
	 */
	protected <V> void SetTableID(Box ref, String tableName, V element) {

	}

	protected Box CreateCube() {
		return this.ldb.cube(this.destAddress);
	}

	public byte[] execute(byte[] inxOutput) throws RuntimeException {
		return execute(inxOutput, true);
	}

	/**
	 * With autoCommit false the result is still returned, but the box is closed without a commit.
	 */
	public byte[] execute(byte[] inxOutput, boolean autoCommit) throws RuntimeException {
		Box ref = CreateCube();
		try {
			byte[] rs = ref.execute(inxOutput);
			if (autoCommit) {
				ref.commit().Assert();
			}
			return rs;
		} finally {
			ref.close();
		}
	}

	public boolean insert(String tableName, Object element) throws RuntimeException {
		// Wrapping the element in an array makes the array overload run the shared insert loop.
		return insert(tableName, new Object[] { element });
	}

	public <V> boolean insert(String tableName, V... elements) throws RuntimeException {
		Box ref = CreateCube();
		try {
			Binder bind = ref.bind(tableName);
			// All elements share one box and one commit. The first refused insert returns false
			// before the commit, so none of this call's inserts is committed.
			for (V element : elements) {
				SetTableID(ref, tableName, element);
				boolean rs = bind.insert(element);
				if (!rs) {
					return false;
				}
			}
			ref.commit().Assert();
			return true;
		} finally {
			ref.close();
		}
	}

	public <V> boolean update(String tableName, Object key, V element) throws RuntimeException {
		Box ref = CreateCube();
		try {
			boolean rs = ref.bind(tableName, key).update(element);
			if (rs == false) {
				return false;
			}
			ref.commit().Assert();
		} finally {
			ref.close();
		}
		return true;
	}

	public <V> boolean update(String tableName, Object[] key, V element) throws RuntimeException {
		// Casting the array to Object selects the single-key overload; without the cast this call
		// would resolve back to this method and recurse.
		return update(tableName, (Object) key, element);
	}

	public <V> boolean update(String tableName, V element) throws RuntimeException {
		// The element serves as its own key.
		return update(tableName, element, element);
	}

	public boolean delete(String tableName, Object key) throws RuntimeException {
		Box ref = CreateCube();
		try {
			boolean rs = ref.bind(tableName, key).delete();
			if (rs == false) {
				return false;
			}
			ref.commit().Assert();
		} finally {
			ref.close();
		}
		return true;
	}

	public boolean delete(String tableName, Object... key) throws RuntimeException {
		// The same cast passes the array as one composite key to the single-key delete instead of
		// re-entering this varargs method.
		return delete(tableName, (Object) key);
	}

	public <V> boolean replace(String tableName, V element) throws RuntimeException {
		Box ref = CreateCube();
		try {
			// Updates the record keyed by the element itself, and inserts it when nothing was
			// updated; a refused insert returns false before commit.
			boolean rs = ref.bind(tableName, element).update(element);
			if (rs == false) {
				rs = ref.bind(tableName).insert(element);
				if (rs == false) {
					return false;
				}
			}
			ref.commit().Assert();
		} finally {
			ref.close();
		}
		return true;
	}

	public <V> Iterable<V> select(Class<V> type, String QL, Object... para) throws RuntimeException {
		Box ref = CreateCube();
		try {
			Iterable<V> rs = ref.<V>select(type, QL, para);
			// Results are copied into a list while the box is still open, because the finally
			// block closes the box as this method returns.
			return SimpleList.toList(rs);
		} finally {
			ref.close();
		}
	}

	public Iterable<Local> select(String QL, Object... para) throws RuntimeException {
		Box ref = CreateCube();
		try {
			Iterable<Local> rs = ref.select(QL, para);
			return SimpleList.toList(rs);
		} finally {
			ref.close();
		}

	}

	public long selectCount(String QL, Object... para) throws RuntimeException {
		Box ref = CreateCube();
		try {
			return ref.selectCount(QL, para);
		} finally {
			ref.close();
		}
	}

	public long newId(int index, long n) {
		Box ref = CreateCube();
		try {
			long rs = ref.newId(index, n);
			// With n equal to 0 no commit follows; any other count is committed before the value
			// is returned.
			if (n != 0) {
				ref.commit().Assert();
			}
			return rs;
		} finally {
			ref.close();
		}
	}

	public <V> V selectKey(Class<V> type, String tableName, Object key) throws RuntimeException {
		Box ref = CreateCube();
		try {
			return ref.bind(tableName, key).<V>select(type);
		} finally {
			ref.close();
		}
	}

	public Local selectKey(String tableName, Object key) throws RuntimeException {
		return selectKey(Local.class, tableName, key);
	}

	public Local selectKey(String tableName, Object... key) throws RuntimeException {
		return selectKey(tableName, (Object) key);
	}

	public <V> V selectKey(Class<V> type, String tableName, Object... key) throws RuntimeException {
		return selectKey(type, tableName, (Object) key);
	}

}
