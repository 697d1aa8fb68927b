package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.Local;

import java.util.Objects;

/**
 * The declared schema of one table: its key and its indexes. Field types are resolved when they
 * are declared, because a map table's prototype is set only for the declaring call.
 */
public final class TableMetadata {
	final String name;
	private final SimpleList<Column> columns = new SimpleList<Column>();
	private String keyName;

	private TableMetadata(String name) {
		this.name = name;
	}

	public static <T> TableMetadata create(Class<T> type, String tableName, String... primaryKeys) {
		TableMetadata m = new TableMetadata(tableName);
		// The primary index takes the table's name as its file name.
		m.columns.add(m.column(type, tableName, true, false, primaryKeys));
		return m;
	}

	public <T> void addIndex(Class<T> type, boolean unique, String... fields) {
		columns.add(column(type, null, unique, false, fields));
	}

	/**
	 * The last item is a Long field that each commit writing the record stamps with the commit
	 * sequence; the index orders records by it.
	 */
	public <T> void addUpdateIncrementIndex(Class<T> type, String... items) {
		columns.add(column(type, null, false, true, items));
		// A later call replaces keyName, so the table keeps a single sequence field.
		keyName = normalizeName(items[items.length - 1]);
	}

	public static String normalizeName(String name) {
		// Only trims, and case is kept, so Age and age are different fields.
		return name.trim();
	}

	private Column column(Class<?> type, String indexName, boolean unique, boolean sequence, String[] fields) {
		Accessor accessor = Accessor.accessorFor(type);
		String[] names = new String[fields.length];
		Class<?>[] types = new Class<?>[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = normalizeName(fields[i]);
			Class<?> t = accessor.typeOf(null, names[i]);
			if (t == null) {
				Errors.fail("no field " + names[i] + " in " + type.getName());
			}
			// Boxed so that an int field and an Integer field give the same key codec.
			types[i] = TypeConverter.boxed(t);
		}
		if (indexName == null) {
			// A secondary index is named by the table and its fields; for example, field age of
			// table P gives P:age, and reopening matches stored indexes by this name.
			indexName = name + ":" + String.join(",", names);
		}
		return new Column(indexName, names, types, unique, sequence, null);
	}

	/**
	 * Brings this table into the catalogue of t. An index stored with the same definition keeps
	 * its root; a new one gets an empty root and takes the records already stored. Returns false
	 * when the stored entry is this table already.
	 */
	boolean applyTo(Transaction t) {
		Maybe<TableRecord> stored = t.getSnapshot().lookup(name);
		Column[] result = new Column[columns.size()];
		SimpleList<Column> added = new SimpleList<Column>();
		for (int i = 0; i < result.length; i++) {
			Column c = columns.get(i);
			Column old = stored.present ? stored.value.find(c.name) : null;
			if (old != null && old.sameDefinition(c)) {
				result[i] = old;
			} else {
				// A fresh root page for an index that is new or whose definition changed.
				result[i] = c.withRoot(TableDef.newRecordTable(c.codec, t.getStore(), c.name).openTable().insert().getKey());
				added.add(result[i]);
			}
		}
		// Nothing to store when every index kept its root, the index count is the same, and the
		// sequence field is unchanged.
		if (stored.present && added.size() == 0 && stored.value.getColumns().length == result.length
				&& Objects.equals(keyName, stored.value.keyName)) {
			return false;
		}
		// Existing records are loaded only into new indexes; a table not stored before has none.
		if (stored.present) {
			for (Column c : added) {
				TransactionWriter writer = c.apply(t.getStore());
				// Scans the primary index of the stored table.
				for (RecordRef ref : CursorIterable.wrap(t.getTable(stored.value.getTableDef().name).scan(false))) {
					writer.insert(ref.get(Local.class, t, false), ref.getKey());
				}
				// Fails, for example, when a unique index meets two records with an equal key.
				if (writer.flush() != CommitResult.OK) {
					Errors.fail("index " + c.name + " does not fit the records of " + name);
				}
			}
		}
		t.setField(name, new TableRecord(keyName, result));
		return true;
	}
}
