package zalsaTix.bytecodes;

import java.util.LinkedHashMap;

/**
 * The declared tables, by name, in declaration order.
 */
public final class TableMetadataSet {
	private final LinkedHashMap<String, TableMetadata> tables = new LinkedHashMap<String, TableMetadata>();

	/**
	 * A second table of one name is refused.
	 */
	public void add(TableMetadata table) {
		if (tables.putIfAbsent(table.name, table) != null) {
			Errors.fail("table " + table.name + " is declared twice");
		}
	}

	public TableMetadata find(String name) {
		return tables.get(name);
	}

	/**
	 * Brings every declared table into the catalogue of t; true when anything changed, which t
	 * must then commit.
	 */
	public boolean applyTo(Transaction t) {
		boolean changed = false;
		for (TableMetadata table : tables.values()) {
			// |= rather than ||, so every table is applied even after one has changed.
			changed |= table.applyTo(t);
		}
		return changed;
	}
}
