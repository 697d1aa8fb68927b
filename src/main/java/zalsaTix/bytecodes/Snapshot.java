package zalsaTix.bytecodes;

import java.util.HashMap;
import java.util.Map;

/**
 * An unchanging state of the table catalogue: tables by name, and their indexes by file name.
 */
public final class Snapshot {
	/**
	 * Shared by all; it holds no tables and is never changed.
	 */
	static final Snapshot EMPTY = new Snapshot(new HashMap<String, TableRecord>());

	private final HashMap<String, TableRecord> tables;
	/**
	 * Indexes of every table in one map; if two tables share an index name, only the last one put
	 * is kept.
	 */
	private final HashMap<String, Column> files = new HashMap<String, Column>();

	private Snapshot(HashMap<String, TableRecord> tables) {
		this.tables = tables;
		for (TableRecord t : tables.values()) {
			for (Column c : t.getColumns()) {
				files.put(c.name, c);
			}
		}
	}

	public Maybe<TableRecord> lookup(String table) {
		TableRecord t = tables.get(table);
		return t == null ? Maybe.<TableRecord>empty() : Maybe.of(t);
	}

	/**
	 * Opens the writer of an index file, or null when no table has that index.
	 */
	public Transform<DatabaseCore.Transaction, TransactionWriter> lookupTransform(String file) {
		return files.get(file);
	}

	/**
	 * This catalogue with the table set, or removed when record is null.
	 */
	Snapshot with(String table, TableRecord record) {
		// Copies the map so that this snapshot stays unchanged.
		HashMap<String, TableRecord> next = new HashMap<String, TableRecord>(tables);
		if (record == null) {
			next.remove(table);
		} else {
			next.put(table, record);
		}
		return new Snapshot(next);
	}

	Object[] toArray() {
		// Flat pairs [name0, record0, name1, record1, ...]; from reads this same layout back.
		Object[] a = new Object[tables.size() * 2];
		int i = 0;
		for (Map.Entry<String, TableRecord> e : tables.entrySet()) {
			a[i++] = e.getKey();
			a[i++] = e.getValue().toArray();
		}
		return a;
	}

	static Snapshot from(Object[] a) {
		HashMap<String, TableRecord> tables = new HashMap<String, TableRecord>();
		for (int i = 0; i < a.length; i += 2) {
			tables.put((String) a[i], TableRecord.from((Object[]) a[i + 1]));
		}
		return new Snapshot(tables);
	}
}
