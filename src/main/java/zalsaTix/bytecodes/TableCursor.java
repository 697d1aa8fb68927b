/*
 * Turns a source of record references into a source of typed records. Each openCursor opens a
 * fresh cursor on source, and each moveNext advances it and reads the current reference as type
 * within transaction.
 */
package zalsaTix.bytecodes;

/**
 * Reads the records of index entries as type.
 */
public final class TableCursor<T> implements CursorSource<T> {
	private final Class<T> type;
	private final Transaction transaction;
	private final CursorSource<RecordRef> source;
	private final boolean matchLocal;

	public TableCursor(Class<T> type, Transaction transaction, CursorSource<RecordRef> source, boolean matchLocal) {
		this.type = type;
		this.transaction = transaction;
		this.source = source;
		this.matchLocal = matchLocal;
	}

	@Override
	public Cursor<T> openCursor() {
		final Cursor<RecordRef> refs = source.openCursor();
		return new AbstractCursor<Cursor<RecordRef>, RecordRef, T>() {
			{
				// Inside the anonymous class, source is the inherited cursor field and not the
				// outer CursorSource, so this initializer stores the freshly opened cursor there.
				this.source = refs;
			}

			@Override
			public boolean moveNext() {
				if (!source.moveNext()) {
					return false;
				}
				// When the source is exhausted, current is not reassigned and keeps the last
				// record read.
				current = source.current().get(type, transaction, matchLocal);
				return true;
			}
		};
	}
}
