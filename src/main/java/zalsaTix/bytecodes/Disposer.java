package zalsaTix.bytecodes;

import java.io.Closeable;

/**
 * Releases an object: a Flushable is flushed, a Closeable closed. Null is ignored. It returns
 * null so callers can clear their field in the same statement.
 */
public final class Disposer {
	public static Object dispose(Object o) {
		try {
			// Flushable is checked first, so an object that is both is flushed, not closed.
			if (o instanceof Flushable) {
				((Flushable) o).flush();
			} else if (o instanceof Closeable) {
				((Closeable) o).close();
			}
		} catch (Exception e) {
			// A checked exception goes out wrapped in a RuntimeException.
			Errors.rethrow(e);
		}
		return null;
	}
}
