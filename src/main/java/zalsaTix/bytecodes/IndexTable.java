package zalsaTix.bytecodes;

import java.util.HashMap;

/**
 * A transaction's private view of an index tree. Committed pages are read through the session;
 * every change goes to pages held here, and new pages get virtual (negative) keys, so nothing is
 * written into the session.
 */
public final class IndexTable<T> extends PageStore<T> {
	private final HashMap<Long, DataPage<T>> overlay = new HashMap<Long, DataPage<T>>();
	private long nextKey = -1;

	public IndexTable(Class<T> type, DatabaseCore.Transaction storage, Schema<T> schema) {
		super(type, storage, schema);
	}

	@Override
	public DataPage<T> get(long key) {
		DataPage<T> page = overlay.get(key);
		return page != null ? page : fetch(key);
	}

	@Override
	public DataPage<T> getWritable(long key) {
		DataPage<T> page = overlay.get(key);
		if (page == null) {
			// The first write to a committed page copies it into the overlay; later get and
			// getWritable calls return that copy.
			page = fetch(key).copyOnWrite(false);
			overlay.put(key, page);
		}
		return page;
	}

	@Override
	public DataPage<T> insert() {
		// Keys count down from -1, so every page made here has its own negative key.
		DataPage<T> page = factory.createPage(newMeta(nextKey--));
		overlay.put(page.getKey().offset, page);
		return page;
	}

	@Override
	public void remove(long key) {
		// Only the overlay copy is dropped; get then falls back to fetch for that key.
		overlay.remove(key);
	}
}
