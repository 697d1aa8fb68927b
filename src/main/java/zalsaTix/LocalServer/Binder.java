/*
 * Pairs a box with a table name and an optional key. Each operation builds the matching BEntity,
 * sends it through the box's Action, and casts the reply to the declared result type.
 */
package zalsaTix.LocalServer;

public final class Binder {

	public final AbstractBox Box;
	public final Object Key;
	public final String TableName;

	protected Binder(AbstractBox box, String tableName, Object key) {
		this.Box = box;
		this.Key = key;
		this.TableName = tableName;
	}

	@Override
	public String toString() {
		// Runs a full select through the box on every call and returns null when no record comes
		// back.
		Local b = select();
		if (b == null) {
			return null;
		}
		return b.toString();
	}

	public Local select() throws RuntimeException {
		return select(false);
	}

	public Local select(boolean onlyKey) throws RuntimeException {
		return select(Local.class, onlyKey);
	}

	public <V> V select(Class<V> type) throws RuntimeException {
		return select(type, false);
	}

	public <V> V select(Class<V> type, boolean onlyKey) throws RuntimeException {
		return this.Box.Action(BEntity.makeSelectByKey(this.TableName, onlyKey, this.Key, type));
	}

	public <V> boolean insert(V value) throws RuntimeException {
		// Insert ignores the bound key; the record is sent by its value alone.
		return this.Box.Action(BEntity.makeInsert(this.TableName, value));
	}

	public <V> boolean update(V value) throws RuntimeException {
		return this.Box.Action(BEntity.makeUpdate(this.TableName, this.Key, value));
	}

	public boolean delete() throws RuntimeException {
		return this.Box.Action(BEntity.makeDelete(this.TableName, this.Key));
	}

}
