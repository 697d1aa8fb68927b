package zalsaTix.bytecodes;

/**
 * The engine's entry for one table: its indexes, the primary first, and the field that takes
 * the commit sequence (null when none).
 */
public final class TableRecord {
	public final String keyName;
	private final Column[] columns;
	private final TableDef<RecordRef> tableDef;

	public TableRecord(String keyName, Column[] columns) {
		this.keyName = keyName;
		this.columns = columns;
		// Records are reached through the primary index columns[0], so an empty array fails here.
		this.tableDef = TableDef.newRecordTable(columns[0].codec, null, columns[0].name);
	}

	public TableDef<RecordRef> getTableDef() {
		return tableDef;
	}

	public Column[] getColumns() {
		return columns;
	}

	Column find(String name) {
		for (Column c : columns) {
			if (c.name.equals(name)) {
				return c;
			}
		}
		return null;
	}

	Object[] toArray() {
		// Layout [keyName, column0, column1, ...]; from reads it back, so keep the two in step.
		Object[] a = new Object[columns.length + 1];
		a[0] = keyName;
		for (int i = 0; i < columns.length; i++) {
			a[i + 1] = columns[i].toArray();
		}
		return a;
	}

	static TableRecord from(Object[] a) {
		Column[] columns = new Column[a.length - 1];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = Column.from((Object[]) a[i + 1]);
		}
		return new TableRecord((String) a[0], columns);
	}
}
