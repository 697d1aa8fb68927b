/*
 * Caches page entries read from a Swapper's partitions and keeps the queue of committed PageBatch
 * objects that are not yet flushed. getOrLoad returns the cached entry, or reads the page from a
 * partition outside the cache lock. publish pushes the pre-commit page images into a CacheLayer
 * overlay, appends the batch to snapshot and installs the new entries. setSnapshot later removes
 * the flushed prefix, and both it and publish update the cache and snapshot under the cache
 * monitor.
 */
package zalsaTix.bytecodes;

import java.util.Map;

public final class FilePageStore implements Flushable {

	private Swapper source;
	private Partition[] slots;
	private final boolean detachOnLoad;
	private PageCache<PageMeta, CacheEntry> cache;
	private volatile PageBatch[] snapshot;

	public FilePageStore(Swapper swapper, int pageSize, boolean detachOnLoad) {
		this.detachOnLoad = detachOnLoad;
		this.snapshot = new PageBatch[0];
		source = swapper;
		slots = swapper.partitions();
		cache = new PageCache<PageMeta, CacheEntry>(pageSize);
		cache.setLabel("Config.CachePageCount");
	}

	@Override
	public void flush() {
		source = (Swapper) Disposer.dispose(source);
		slots = null;
		cache = null;
		snapshot = null;
	}

	public PageBatch[] getSnapshot() {
		return snapshot;
	}

	public Swapper getSource() {
		return source;
	}

	private CacheEntry loadMissing(PageMeta key) {
		if (key.size < 0) {
			return (CacheEntry) Errors.raise();
		}
		var entry = new CacheEntry(key, (ValueSource) null);
		return readFromPartition(entry);
	}

	public CacheEntry readFromPartition(CacheEntry entry) {

		var key = entry.getKey();

		// Reads are spread over the partitions in rotation. Each partition is locked separately.
		var p = slots[nextSlot()];
		synchronized (p) {
			p.read(key.offset, entry.getBytes(), 0, key.size);
		}
		entry.detached = detachOnLoad;
		return entry;
	}

	private volatile byte rotor = 0;

	/**
	 * rotor is a byte and turns negative after 127, so it is reset to 0 to keep the index
	 * non-negative. The slot is its value modulo the partition count; for example, rotor 5 with 4
	 * partitions gives slot 1.
	 */
	private int nextSlot() {
		rotor++;
		if (rotor < 0) {
			rotor = 0;
		}
		int pos = rotor;
		if (pos < 0) {
			pos = 0;
		}

		return pos % slots.length;
	}

	/**
	 * Each page's current image goes into the overlay tagged UPDATE_BK, so older snapshots keep
	 * seeing it, and pages in the variant states get an UnloadedEntry instead of a read. The
	 * overlay is pushed before the new entries replace the cached ones.
	 */
	public void publish(PageBatch ctx, SimpleList<Map.Entry<PageMeta, CacheEntry>> kve, DatabaseCore.CacheLayer layer) {

		var overlay = new CheckedMap<PageMeta, CacheEntry>(kve.size() + 1);
		synchronized (cache) {
			for (var ent : kve) {
				CacheEntry oldPage;
				if (ent.getValue().state instanceof EntryState.EntryStateVariant) {
					oldPage = new CacheEntry.UnloadedEntry(ent.getKey());
				} else {
					oldPage = getOrLoad(ent.getKey());
				}
				oldPage.state = EntryState.UPDATE_BK;
				overlay.putNew(ent.getKey(), oldPage);
			}
			layer.pushLayer(overlay);
			cache.evictIfFull();
			snapshot = ArrayUtil.combine(snapshot, new PageBatch[] { ctx });

			for (var pair : kve) {
				cache.put(pair.getKey(), pair.getValue());
			}
		}
	}

	/**
	 * flushList must be the leading part of snapshot, with the same objects in the same order, or
	 * the method raises; those batches are then dropped from the front.
	 */
	public void setSnapshot(PageBatch[] flushList) {

		for (int i = 0; i < flushList.length; ++i) {
			if (!(flushList[i] == snapshot[i])) {
				Errors.raise();
			}
		}

		synchronized (cache) {
			snapshot = ArrayUtil.dropFirst(snapshot, flushList.length);
			cache.reserve(flushList.length);
		}
	}

	public CacheEntry getOrLoad(PageMeta key) {
		CacheEntry found = null;
		synchronized (cache) {
			found = cache.get(key);
			if (found != null) {
				return found;
			}
			// remove some for input
			cache.evictIfFull();
		}
		// The partition read runs outside the cache lock, so other cache users are not held up by
		// the I/O. The entry is then marked LOAD and handed to getOrPut, and its return value is
		// what the caller gets.
		found = loadMissing(key);
		synchronized (cache) {
			found.state = EntryState.LOAD;
			found = cache.getOrPut(key, found);
			cache.reserve(1);
		}
		return found;
	}
}
