package zalsaTix.bytecodes;

import java.util.Arrays;

/**
 * One index of a table: its file name, its key fields with their types, and the root page of
 * its tree. The primary index is named after its table. Applied to a session, it opens the
 * index's writer.
 */
public final class Column extends Transform<DatabaseCore.Transaction, TransactionWriter> {
	public final String name;
	public final PageMeta ordering;
	final String[] fields;
	final Class<?>[] types;
	final boolean unique;
	final boolean sequence;
	final RecordCodec codec;
	final Converter converter;

	public Column(String name, String[] fields, Class<?>[] types, boolean unique, boolean sequence, PageMeta ordering) {
		this.name = name;
		this.fields = fields;
		this.types = types;
		this.unique = unique;
		this.sequence = sequence;
		this.ordering = ordering;
		// The codec and converter come from the types, so every new Column, withRoot included,
		// builds them again.
		this.codec = new RecordCodec(types, unique);
		this.converter = new Converter(fields, types);
	}

	/**
	 * A unique index reports values it cannot index.
	 */
	public boolean isStrict() {
		return unique;
	}

	/**
	 * The key ends in a Long that takes the commit sequence.
	 */
	public boolean hasSequenceKey() {
		return sequence;
	}

	/**
	 * The entry is rewritten on every update, as its sequence changes.
	 */
	public boolean forceUpdate() {
		return sequence;
	}

	@Override
	public TransactionWriter apply(DatabaseCore.Transaction session) {
		return new TransactionWriter(session, this, codec, converter);
	}

	/**
	 * The definition never changes; a moved root gives a new Column.
	 */
	Column withRoot(PageMeta root) {
		return new Column(name, fields, types, unique, sequence, root);
	}

	/**
	 * ordering is left out, so a column whose tree root moved still matches its declaration.
	 */
	boolean sameDefinition(Column other) {
		return name.equals(other.name) && Arrays.equals(fields, other.fields) && Arrays.equals(types, other.types)
				&& unique == other.unique && sequence == other.sequence;
	}

	Object[] toArray() {
		// The order is name, fields, types, unique, sequence, root; from reads the same indexes.
		// Typed arrays become Object[] here, and from turns them back.
		return new Object[] { name, Arrays.copyOf(fields, fields.length, Object[].class),
				Arrays.copyOf(types, types.length, Object[].class), unique, sequence, ordering };
	}

	static Column from(Object[] a) {
		Object[] f = (Object[]) a[1];
		Object[] t = (Object[]) a[2];
		// Elements of the wrong type throw ArrayStoreException when copied, and a wrong a[0],
		// a[3], a[4] or a[5] throws ClassCastException.
		return new Column((String) a[0], Arrays.copyOf(f, f.length, String[].class),
				Arrays.copyOf(t, t.length, Class[].class), (Boolean) a[3], (Boolean) a[4], (PageMeta) a[5]);
	}
}
