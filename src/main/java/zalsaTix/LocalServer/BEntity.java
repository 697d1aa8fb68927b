/*
 * Request-and-reply record passed through AbstractBox.Action: table name, action type, key, value
 * and a length flag, plus AppID and AppTag. The static make methods fill it for each action kind.
 * select decodes a reply's Value bytes into a requested class. Identity rests on AppID alone, in
 * both equals and hashCode.
 */
package zalsaTix.LocalServer;

import java.util.HashMap;
import java.util.UUID;

public final class BEntity {
	public String TableName;

	public ActionType ActionType_2;

	public Object Key;
	public Object Value;
	/**
	 * Set to -1 unless given; select-by-key requests use 1 for key-only and 0 for the full record.
	 */
	public int Length;

	public long AppID;
	public Object AppTag;

	protected static <V> BEntity makeInsert(String tableName, V value) {
		return CreateAction(tableName, ActionType.Insert, null, value);
	}

	protected static <K, V> BEntity makeUpdate(String tableName, K key, V value) {
		return CreateAction(tableName, ActionType.Update, key, value);
	}

	protected static <K> BEntity makeDelete(String tableName, K key) {
		return CreateAction(tableName, ActionType.Delete, key, null);
	}

	/**
	 * The requested class travels in the value slot.
	 */
	protected static <K, V> BEntity makeSelectByKey(String tableName, boolean onlyKey, K key, Class<V> type) {
		int length = onlyKey ? 1 : 0;
		return CreateAction(tableName, ActionType.SelectByKey, key, type, length);
	}

	protected static <V> BEntity makePageInsert(V value) {
		return CreateAction(null, ActionType.PageInsert, null, value);
	}

	protected static <V> BEntity makePageUpdate(UUID key, V value) {
		return CreateAction(null, ActionType.PageUpdate, key, value);
	}

	protected static <V> BEntity makePageUpdatePart(UUID key, FileChannel.AddressBlock[] value) {
		return CreateAction(null, ActionType.PageUpdatePart, key, value);
	}

	protected static <V> BEntity makePageSelect(UUID key, Class<V> type) {
		return CreateAction(null, ActionType.PageSelect, key, type);
	}

	protected static BEntity makePageDelete(UUID key) {
		return CreateAction(null, ActionType.PageDelete, key, null);
	}

	protected static <K, V> BEntity CreateAction(String tableName, ActionType type, K key, V value, int length) {
		return new BEntity(tableName, type, key, value, length);
	}

	protected static <K, V> BEntity CreateAction(String tableName, ActionType type, K key, V value) {
		return CreateAction(tableName, type, key, value, -1);
	}

	public BEntity() {

	}

	public BEntity(String tableName, ActionType type, Object key, Object value, int length) {
		this.TableName = tableName;
		this.ActionType_2 = type;
		this.Key = key;
		this.Value = value;
		this.Length = length;
	}

	public HashMap<String, Object> select() {
		return select(HashMap.class);
	}

	/**
	 * A null Value gives null for every type. Object.class returns Key rather than Value, byte[]
	 * returns the raw Value, and any other type is decoded from the Value bytes by
	 * ByteTool.ObjectConvert.
	 */
	@SuppressWarnings("unchecked")
	public <T> T select(Class<T> type) {
		if (this.Value == null) {
			return null;
		}
		if (type == Object.class) {
			return (T) this.Key;
		}
		if (type == byte[].class) {
			return (T) this.Value;
		}
		return ByteTool.ObjectConvert(type, (byte[]) this.Value);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit AppID into 32 bits by XOR of its halves; for example, AppID 0x100000002
		// gives 1 ^ 2 = 3.
		return (int) (this.AppID ^ this.AppID >>> 32);
	}

	@Override
	public boolean equals(Object obj) {
		BEntity uObj = ((BEntity) obj);
		if (this.AppID == uObj.AppID) {
			return true;
		}
		return false;
	}
}
