/*
 * Wraps a CursorSource: current and moveNext go to the open cursor, and reset opens a fresh cursor
 * from the source, restarting the iteration.
 */
package zalsaTix.bytecodes;

public class ResettableCursor<T> implements Cursor<T> {

	CursorSource<T> source;
	Cursor<T> current;

	public ResettableCursor(CursorSource<T> iterable) {
		this.source = iterable;
		this.current = iterable.openCursor();
	}

	@Override
	public T current() {
		return current.current();
	}

	@Override
	public boolean moveNext() {
		return current.moveNext();
	}

	@Override
	public void reset() {
		current = source.openCursor();
	}

}
