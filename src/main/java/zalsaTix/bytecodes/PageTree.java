package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

import java.util.Collections;
import java.util.List;

/**
 * An ordered tree of DataPage pages under a root page that never moves. A leaf holds values with
 * a zero extra. An inner page holds, for each child, a separator (no value in the child is lower,
 * except that the first child also takes lower values) with the child's page key as its extra.
 * A full page is split on the way down; a full root moves its values into two new children.
 */
public final class PageTree<T> {
	private static final int FULL = DataPage.Slots.MAX_SLOTS;

	private final Table<T> store;
	private final long root;
	private final OrderComparator<T> cmp;

	public PageTree(Table<T> store, PageMeta root, OrderComparator<T> cmp) {
		this.store = store;
		this.root = root.offset;
		this.cmp = cmp;
	}

	private static boolean isLeaf(DataPage<?> page) {
		// Slots are 1-based. An inner page's extras hold child keys, never zero, so a zero first
		// extra marks a leaf.
		return page.slots.size() == 0 || page.slots.extraAt(1) == 0;
	}

	private int childAt(DataPage<T> page, T value) {
		int i = page.slots.binarySearch(value, cmp);
		// A hit goes to that child; a miss goes to the slot before the insertion point. With ~i =
		// 3, child 2 is taken; a value below every separator gives 1.
		return i > 0 ? i : Math.max(1, ~i - 1);
	}

	private int indexOf(DataPage<T> page, T value) {
		// An empty page reports not found with insertion point 1.
		return page.slots.size() == 0 ? ~1 : page.slots.binarySearch(value, cmp);
	}

	/**
	 * Duplicate when an equal value is stored already.
	 */
	public CommitResult add(T value) {
		long key = root;
		DataPage<T> page = store.get(key);
		// The root is split in place first, so its key never changes and the loop below always has
		// room to add a separator.
		if (page.slots.size() == FULL) {
			splitRoot();
			page = store.get(key);
		}
		while (!isLeaf(page)) {
			int i = childAt(page, value);
			long child = page.slots.extraAt(i);
			// A full child is split before the descent, so the parent, which has room, takes the
			// new separator.
			if (store.get(child).slots.size() == FULL) {
				DataPage<T> right = store.insert();
				// Slots from 1 + FULL / 2 on move to the new right page; with FULL 8 that is slots
				// 5 to 8.
				move(store.getWritable(child), 1 + FULL / 2, right);
				store.getWritable(key).slots.insertAt(i + 1, right.slots.valueAt(1), right.getKey().offset);
				page = store.get(key);
				// Runs childAt again, since the new separator may send the value right.
				continue;
			}
			key = child;
			page = store.get(key);
		}
		int i = indexOf(page, value);
		// A positive index is an exact hit.
		if (i > 0) {
			return CommitResult.Duplicate;
		}
		// Leaf values get a zero extra, which keeps isLeaf true for this page.
		store.getWritable(key).slots.insertAt(~i, value, 0);
		return CommitResult.OK;
	}

	private void splitRoot() {
		DataPage<T> page = store.getWritable(root);
		DataPage<T> left = store.insert();
		DataPage<T> right = store.insert();
		// The upper half moves first and the rest from slot 1 next, leaving the root empty for its
		// two separators.
		move(page, 1 + FULL / 2, right);
		move(page, 1, left);
		page.slots.insertAt(1, left.slots.valueAt(1), left.getKey().offset);
		page.slots.insertAt(2, right.slots.valueAt(1), right.getKey().offset);
	}

	/**
	 * Moves the slots from index first on to the end of to.
	 */
	private static <T> void move(DataPage<T> from, int first, DataPage<T> to) {
		int n = from.slots.size();
		// Appends after the current last slot, keeping the order.
		for (int j = first; j <= n; j++) {
			to.slots.insertAt(to.slots.size() + 1, from.slots.valueAt(j), from.slots.extraAt(j));
		}
		// Removes from the end so the lower indexes stay valid.
		for (int j = n; j >= first; j--) {
			from.slots.removeAt(j);
		}
	}

	/**
	 * The stored value equal to value.
	 */
	public Maybe<T> find(T value) {
		DataPage<T> page = store.get(root);
		while (!isLeaf(page)) {
			page = store.get(page.slots.extraAt(childAt(page, value)));
		}
		int i = indexOf(page, value);
		return i > 0 ? Maybe.of(page.slots.valueAt(i)) : Maybe.<T>empty();
	}

	/**
	 * Takes out the stored value equal to value and returns it. A page other than the root that
	 * becomes empty is freed and dropped from its parent.
	 */
	public Maybe<T> remove(T value) {
		SimpleList<Long> keys = new SimpleList<Long>();
		SimpleList<Integer> at = new SimpleList<Integer>();
		long key = root;
		DataPage<T> page = store.get(key);
		while (!isLeaf(page)) {
			int i = childAt(page, value);
			keys.add(key);
			at.add(i);
			key = page.slots.extraAt(i);
			page = store.get(key);
		}
		int i = indexOf(page, value);
		if (i <= 0) {
			return Maybe.empty();
		}
		T found = page.slots.valueAt(i);
		// Walks back up the path. The root at depth 0 stays even when it empties.
		for (int depth = keys.size();; depth--) {
			page = store.getWritable(key);
			page.slots.removeAt(i);
			if (page.slots.size() > 0 || depth == 0) {
				break;
			}
			// The emptied page is dropped, and its slot in the parent is removed on the next pass.
			store.remove(key);
			key = keys.get(depth - 1);
			i = at.get(depth - 1);
		}
		return Maybe.of(found);
	}

	private void collect(long key, SimpleList<T> out, int count) {
		DataPage<T> page = store.get(key);
		boolean leaf = isLeaf(page);
		// A count of -1 never equals the size, so every value is collected.
		for (int i = 1; i <= page.slots.size() && out.size() != count; i++) {
			if (leaf) {
				out.add(page.slots.valueAt(i));
			} else {
				collect(page.slots.extraAt(i), out, count);
			}
		}
	}

	/**
	 * Every value in order, or in reverse order when desc.
	 */
	public CursorSource<T> scan(boolean desc) {
		SimpleList<T> out = new SimpleList<T>();
		collect(root, out, -1);
		if (desc) {
			Collections.reverse((List<T>) out.asCollection());
		}
		return out;
	}

	/**
	 * The first count values in order.
	 */
	public SimpleList<T> scanFrom(int count) {
		SimpleList<T> out = new SimpleList<T>();
		collect(root, out, count);
		return out;
	}
}
