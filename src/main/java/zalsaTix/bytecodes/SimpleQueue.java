package zalsaTix.bytecodes;

import java.util.ArrayDeque;

/**
 * A first-in first-out queue for cursors.
 */
public final class SimpleQueue<T> extends ArrayDeque<T> {
	/**
	 * ArrayDeque is Serializable, so this subclass declares its own version id.
	 */
	private static final long serialVersionUID = 1L;
}
