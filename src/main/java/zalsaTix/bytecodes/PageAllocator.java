package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ByteTool;

import java.util.Map;
import java.util.TreeMap;

/**
 * The free-page catalog. Pages freed once no transaction can read them are handed out again for
 * the same size class. The free list is kept in one page, the header's keyOne, rewritten by the
 * next commit after it changes; entries beyond what that page holds are not kept across a reopen.
 */
public final class PageAllocator {
	/**
	 * The list page holds (8192 - 5) / 13 = 629 entries.
	 */
	static final int PAGE_SIZE = 8192;
	// A PageMeta takes a tag and 12 bytes in the page, after the array's tag and length.
	static final int CAPACITY = (PAGE_SIZE - 5) / 13;

	// offset to size of every free page
	private final TreeMap<Long, Integer> free = new TreeMap<Long, Integer>();
	/**
	 * Null until allocateKey or loadFrom; while null, process writes nothing.
	 */
	private PageMeta root;
	private boolean dirty;

	public synchronized void reset() {
		free.clear();
		root = null;
		dirty = false;
	}

	public synchronized PageMeta allocateKey(DatabaseCore.Transaction t) {
		root = t.allocate(PAGE_SIZE, new RecordAccess.ByteArrayValue(encode())).getKey();
		return root;
	}

	/**
	 * Reads the stored free list and returns how many pages it holds.
	 */
	public synchronized long loadFrom(DatabaseCore.Transaction t, PageMeta key) {
		reset();
		root = key;
		for (Object o : ByteTool.ArrayConvert(RecordAccess.of(t).readBytes(key))) {
			// add sets dirty, so loading alone marks the list to be rewritten at the next commit.
			add((PageMeta) o);
		}
		return free.size();
	}

	/**
	 * Takes a free page of exactly this size, or returns a virtual key when there is none.
	 */
	public synchronized PageMeta locate(int size) {
		// Takes the lowest offset of exactly this size; a larger free page is never split.
		for (Map.Entry<Long, Integer> e : free.entrySet()) {
			if (e.getValue() == size) {
				long offset = e.getKey();
				free.remove(offset);
				dirty = true;
				return new PageMeta(offset, size);
			}
		}
		// The shared (-1, 0) key, which isVirtual reports as true.
		return PageMeta.empty();
	}

	/**
	 * Pages that no snapshot can read any more.
	 */
	public synchronized void process(SimpleList<PageMeta> freed) {
		for (PageMeta key : freed) {
			add(key);
		}
	}

	/**
	 * Runs in each pass of a commit. A real commit stores the changed free list; a rollback
	 * writes nothing.
	 */
	public synchronized void process(DatabaseCore.Transaction tx, boolean isSingleCommit,
			CheckedMap<PageMeta, CacheEntry> mod) {
		// Both passes may call this; only a single commit with changes and a root writes.
		if (isSingleCommit && dirty && root != null) {
			dirty = false;
			tx.put(root, new RecordAccess.ByteArrayValue(encode()));
		}
	}

	private void add(PageMeta key) {
		// A page freed again at the same offset replaces the stored size.
		free.put(key.offset, key.size);
		dirty = true;
	}

	private byte[] encode() {
		// Only the first CAPACITY entries by offset are stored; the rest live in memory only.
		Object[] list = new Object[Math.min(CAPACITY, free.size())];
		int i = 0;
		for (Map.Entry<Long, Integer> e : free.entrySet()) {
			if (i == list.length) {
				break;
			}
			list[i++] = new PageMeta(e.getKey(), e.getValue());
		}
		return ByteTool.ArrayConvert(list);
	}
}
