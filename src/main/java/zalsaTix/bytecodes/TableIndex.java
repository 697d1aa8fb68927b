package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ByteTool;

/**
 * The table catalogue. The header's keyTwo is a small page pointing at the record that holds
 * the encoded catalogue. A change rewrites that record in the session; the new snapshot is
 * published when the commit writes the pointer page, so nobody sees a change before it commits.
 */
public final class TableIndex {
	static final int POINTER_SIZE = 32;

	/**
	 * Volatile: openSnapshot reads it without the lock that write and provide take.
	 */
	private volatile Snapshot snapshot = Snapshot.EMPTY;
	private PageMeta pointer;
	private PageMeta record = PageMeta.empty();
	// The latest change of a session that has not committed yet.
	private DatabaseCore.Transaction pendingSession;
	private Pointer pending;

	public void clearSnapshot() {
		snapshot = Snapshot.EMPTY;
		record = PageMeta.empty();
		pending = null;
		pendingSession = null;
	}

	public PageMeta allocateKey(DatabaseCore.Transaction s) {
		// The pointer page starts out holding the current record and snapshot.
		pointer = s.allocate(POINTER_SIZE, new Pointer(record, snapshot)).getKey();
		return pointer;
	}

	public void loadFrom(DatabaseCore.Transaction s, PageMeta key) {
		RecordAccess access = RecordAccess.of(s);
		pointer = key;
		record = new BufferStream(access.readBytes(key)).getBlock();
		// A virtual record means no catalogue has been stored yet, so the snapshot is empty.
		snapshot = record.isVirtual() ? Snapshot.EMPTY : Snapshot.from(ByteTool.ArrayConvert(access.readBytes(record)));
	}

	public Snapshot openSnapshot() {
		return snapshot;
	}

	public synchronized Snapshot openView(DatabaseCore.Transaction s) {
		// The session that made the pending change sees it; every other session sees the committed
		// catalogue.
		return s == pendingSession ? pending.snapshot : snapshot;
	}

	public void setField(DatabaseCore.Transaction s, String name, TableRecord table) {
		write(s, name, table);
	}

	public void remove(DatabaseCore.Transaction s, String name) {
		write(s, name, null);
	}

	private synchronized void write(DatabaseCore.Transaction s, String name, TableRecord table) {
		// A second change in the same session builds on its first one; otherwise it starts from
		// the committed state.
		Pointer base = s == pendingSession ? pending : new Pointer(record, snapshot);
		Snapshot next = base.snapshot.with(name, table);
		byte[] bytes = ByteTool.ArrayConvert(next.toArray());
		RecordAccess access = RecordAccess.of(s);
		Codec<byte[]> raw = Codecs.forClass(byte[].class);
		// The first change inserts the record and later ones update it; the address returned is
		// kept in case it differs.
		PageMeta at = base.record.isVirtual() ? access.insert(bytes, raw, null) : access.update(base.record, bytes, raw, null);
		pending = new Pointer(at, next);
		pendingSession = s;
		// Queues the pointer page in s; its snapshot is published only when its bytes are provided
		// at commit.
		s.put(pointer, pending);
	}

	private static byte[] encode(PageMeta meta) {
		// 12 bytes hold one PageMeta as putBlock writes it.
		BufferStream bs = new BufferStream(new byte[12]);
		bs.putBlock(meta);
		return bs.toArray();
	}

	/**
	 * The pointer page. Its bytes are provided only by the commit that writes it, which is when
	 * its snapshot becomes the catalogue.
	 */
	private final class Pointer extends RecordAccess.ByteArrayValue {
		final PageMeta record;
		final Snapshot snapshot;

		Pointer(PageMeta record, Snapshot snapshot) {
			super(encode(record));
			this.record = record;
			this.snapshot = snapshot;
		}

		@Override
		public ValueSource provide(CacheEntry entry, BufferStream buffer) {
			synchronized (TableIndex.this) {
				TableIndex.this.record = record;
				TableIndex.this.snapshot = snapshot;
				// Clears pending only when no later change has replaced this pointer.
				if (pending == this) {
					pending = null;
					pendingSession = null;
				}
			}
			return super.provide(entry, buffer);
		}
	}
}
