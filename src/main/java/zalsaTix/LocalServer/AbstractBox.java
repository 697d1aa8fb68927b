/*
 * Base for a box bound to a local and a destination address. Most operations become a BEntity
 * request handed to the subclass's Action method. Helpers such as select, selectCount, newId and
 * execute pack their arguments into that request and cast the reply. bind returns a Binder that
 * sends keyed requests through the same box.
 */
package zalsaTix.LocalServer;

public abstract class AbstractBox {

	final long localAddress;
	final long destAddress;

	public long localAddress() {
		return localAddress;
	}

	public long destAddress() {
		return destAddress;
	}

	public AbstractBox(long localAddress, long destAddr) {
		this.localAddress = localAddress;
		this.destAddress = destAddr;
	}

	/**
	 * Single dispatch point for every request built here; the reply type R is whatever the
	 * subclass returns, and callers cast it unchecked.
	 */
	public abstract <R> R Action(BEntity action) throws RuntimeException;

	@SuppressWarnings("unchecked")
	protected final <K, V, R> R CallAction(String tableName, ActionType type, K key, V value) {
		return (R) Action(BEntity.CreateAction(tableName, type, key, value));
	}

	public final Iterable<Local> select(String QL, Object... para) throws RuntimeException {
		return select(Local.class, QL, para);
	}

	@SuppressWarnings("unchecked")
	public final <V> Iterable<V> select(Class<V> type, String QL, Object... para) throws RuntimeException {
		// The query text travels as the table name, the parameter array as the key and the element
		// class as the value.
		return (Iterable<V>) CallAction(QL, ActionType.Select, para, type);
	}

	@SuppressWarnings("unchecked")
	public final long selectCount(String QL, Object... para) throws RuntimeException {
		return (Long) CallAction(QL, ActionType.SelectCount, para, null);
	}

	public final byte[] execute(byte[] inPutOutPut) throws RuntimeException {
		return CallAction(null, ActionType.Execute, inPutOutPut, null);
	}

	@SuppressWarnings("unchecked")
	public final long newId(int index, long count) throws RuntimeException {
		return (Long) CallAction(null, ActionType.NewId, (short) index, count);
	}

	public final Binder bind(String tableName) {
		return new Binder(this, tableName, null);
	}

	public final Binder bind(String tableName, Object key) {
		return new Binder(this, tableName, key);
	}

	/**
	 * A call with a single extra argument resolves to the single-key overload, so this one sees
	 * two or more keys or an explicit array; a one-element array is unwrapped to its lone key.
	 */
	public final Binder bind(String tableName, Object... keies) {
		if (keies.length == 1) {
			return new Binder(this, tableName, keies[0]);
		}
		return new Binder(this, tableName, keies);
	}

	public final FileChannel fileChannel() {
		return new FileChannel(this);
	}

}
