package zalsaTix.bytecodes;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Least recently used pages, bounded by a page count. A page put here by a commit stays modified
 * until it is swapped in, and a modified page is never evicted, so no reader reloads older bytes
 * from the file. Callers lock it.
 */
public final class PageCache<K, V extends CacheEntry> {
	/**
	 * Access order: iteration starts at the least recently used page.
	 */
	private final LinkedHashMap<K, V> pages = new LinkedHashMap<K, V>(64, 0.75f, true);
	private final int capacity;
	private String label;

	public PageCache(int capacity) {
		this.capacity = capacity;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public V get(K key) {
		return pages.get(key);
	}

	public void put(K key, V value) {
		// Every put marks the page modified, so it cannot be evicted until it is swapped in.
		value.modified = true;
		pages.put(key, value);
	}

	/**
	 * Returns the entry already cached under key, else caches value and returns it.
	 */
	public V getOrPut(K key, V value) {
		// Unlike put, this does not mark the entry modified.
		V old = pages.putIfAbsent(key, value);
		return old != null ? old : value;
	}

	public void evictIfFull() {
		reserve(0);
	}

	/**
	 * Evicts the least recently used pages until n more fit under the capacity.
	 */
	public void reserve(int n) {
		Iterator<V> it = pages.values().iterator();
		// Stops when the pages run out, so the cache may stay over capacity when every remaining
		// page is modified.
		while (pages.size() + n > capacity && it.hasNext()) {
			if (!it.next().modified) {
				it.remove();
			}
		}
	}

	@Override
	public String toString() {
		// Prints "null" before setLabel is called.
		return label + " " + pages.size() + "/" + capacity;
	}
}
