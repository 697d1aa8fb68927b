/*
 * Provides byte-level and codec-level record operations over one DatabaseCore.Transaction. Reads
 * resolve a page through Transaction.get and expose its bytes through a ByteArrayValue. Writes
 * copy the caller's bytes into a new ByteArrayValue and stage it with put, and inserts allocate a
 * new page. update rewrites in place when the encoded value fits, and otherwise deletes the page
 * and allocates another, returning the new key. Codec-encoded values go through the transaction's
 * shared buffer, which is rewound to position 0 before each use.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FileChannel;
import zalsaTix.LocalServer.Local;

public final class RecordAccess {
	final DatabaseCore.Transaction transaction;

	public static RecordAccess of(DatabaseCore.Transaction trans) {
		return new RecordAccess(trans);
	}

	/**
	 * Copies only the first getLimit bytes, so data lying in the buffer beyond what was written is
	 * never included.
	 */
	public static ValueSource encodeValue(CacheEntry entry, BufferStream stream) {

		byte[] b = new byte[stream.getLimit()];
		ArrayCopy.arraycopy(stream.toArray(), 0, b, 0, b.length);

		return new ByteArrayValue(b).provide(entry, null);
	}

	public static class ByteArrayValue implements Provider {

		public static class ByteValueFactory implements PageLoader {
			@Override
			public Provider create(CacheEntry pageEntry) {
				return new ByteArrayValue(pageEntry.getBytes());
			}

			public static final ByteValueFactory INSTANCE = new ByteValueFactory();
		}

		static final class ByteArraySource implements ValueSource {
			ByteArrayValue _value;
			PageMeta _key;

			public ByteArraySource(ByteArrayValue value, PageMeta key) {
				this._value = value;
				this._key = key;
			}

			@Override
			public void writeTo(BlockSink column) {
				// Writes at most key.size bytes, so a longer value cannot run past its page; a
				// shorter one leaves the rest of the target bytes as they were.
				int xlen = Math.min(_value.bytes.length, _key.size);
				column.copyTo(_key.offset, _value.bytes, 0, xlen);
			}
		}

		private byte[] bytes;
		public Local local;

		public ByteArrayValue(byte[] bytes) {
			this.bytes = bytes;
		}

		public byte[] getBytes() {
			return bytes;
		}

		@Override
		public ValueSource provide(CacheEntry entry, BufferStream buffer) {
			return new ByteArraySource(this, entry.getKey());
		}
	}

	/**
	 * Returns the ValueSource fixed at construction, while getBytes still exposes the full page
	 * image for reads.
	 */
	static final class PreloadedValue extends ByteArrayValue {
		private ValueSource va;

		public PreloadedValue(byte[] bytes, ValueSource va) {
			super(bytes);
			this.va = va;
		}

		@Override
		public ValueSource provide(CacheEntry entry, BufferStream buffer) {
			return va;
		}
	}

	public RecordAccess(DatabaseCore.Transaction trans) {
		transaction = trans;
	}

	/**
	 * size is the page size to request and len the data length, which must not exceed it. Null
	 * data allocates a page with an empty value; otherwise the slice is copied, so the caller may
	 * reuse its array.
	 */
	public PageMeta allocatePage(int size, byte[] data, int pos, int len) {

		if (len > size) {
			Errors.raise();
		}

		if (data == null) {
			return transaction.allocate(size, ConstantProvider.EMPTY).getKey();
		} else {
			var buffer = new byte[len];
			ArrayCopy.arraycopy(data, pos, buffer, 0, buffer.length);
			return transaction.allocate(size, new ByteArrayValue(buffer)).getKey();
		}
	}

	public void writePage(PageMeta key, byte[] data, int pos, int len) {
		if (len > key.size) {
			Errors.raise();
		}

		// The slice is copied, so the staged value does not depend on the caller's array.
		var buffer = new byte[len];
		ArrayCopy.arraycopy(data, pos, buffer, 0, buffer.length);
		transaction.put(key, new ByteArrayValue(buffer));

	}

	/**
	 * Applies block patches to a full-size copy of the page and records a block-level codec for
	 * writing. A page already written in this transaction has no image in the file to patch yet,
	 * so it is written whole.
	 */
	public void writeBlocks(PageMeta key, SimpleList<FileChannel.AddressBlock> blocks) {

		// newData is a key.size copy of the current image, with each block written at its offset.
		var oldData = readBytes(key);
		var newData = ArrayCopy.copyOf(oldData, key.size);

		for (var block : blocks) {
			ArrayCopy.arraycopy(block.value, 0, newData, block.offset, block.value.length);
		}

		var buffer = transaction.getBuffer();
		// Rewinding overwrites whatever an earlier encode left in the shared buffer.
		buffer.setPosition(0);
		var codec = ChangeRecorder.encodeBlocks(key, blocks, buffer);

		var pro = transaction.writes.containsKey(key) ? new ByteArrayValue(newData) : new PreloadedValue(newData, codec);

		transaction.put(key, pro);
	}

	public void delete(PageMeta key) {
		transaction.remove(key);
	}

	public ByteArrayValue readValue(PageMeta key) {
		CacheEntry entry = transaction.get(key);
		// loadData builds the ByteArrayValue from the entry's bytes on first use, and later reads
		// of the same entry return that same object.
		return (ByteArrayValue) entry.loadData(ByteArrayValue.ByteValueFactory.INSTANCE);
	}

	public byte[] readBytes(PageMeta key) {
		var bv = readValue(key);
		return bv.getBytes();
	}

	public <V> V read(PageMeta key, Codec<V> codec) {
		var bv = readBytes(key);
		var stream = new BufferStream(bv);
		return codec.read(stream);
	}

	public <V> PageMeta insert(V value, Codec<V> codec, RecordKey options) {
		var bs = transaction.getBuffer();
		bs.setPosition(0);
		ByteWriter sr = bs;
		codec.write(sr, value, options);

		// calcBlockSize gives the page size from the codec and the encoded output, and only the
		// getLimit bytes written are stored.
		return this.allocatePage(KeyStore.calcBlockSize(codec, sr), sr.toArray(), 0, sr.getLimit());

	}

	public <V> void write(PageMeta key, V value, Codec<V> codec) {
		if (key.isVirtual()) {
			Errors.raise();
		}
		var bs = transaction.getBuffer();
		bs.setPosition(0);
		ByteWriter sr = bs;
		codec.write(sr, value);
		// An oversized value is reported here, and writePage then applies its own length check.
		if (sr.getLimit() > key.size) {
			Trace.Check.sizeExceeded(key.size, sr.getLimit());
		}
		this.writePage(key, sr.toArray(), 0, sr.getLimit());
	}

	public <V> PageMeta update(PageMeta key, V value, Codec<V> codec, RecordKey options) {

		if (key.isVirtual()) {
			return (PageMeta) Errors.raise();
		}

		var bs = transaction.getBuffer();
		bs.setPosition(0);
		ByteWriter sr = bs;
		codec.write(sr, value, options);
		// If the value fits, the page is rewritten and the same key is returned. Example: a
		// 64-byte page with a 70-byte encoding is deleted and a new page is allocated, so callers
		// must use the returned key.
		if (sr.getLimit() <= key.size) {
			this.writePage(key, sr.toArray(), 0, sr.getLimit());
			return key;
		}
		// need new Page
		delete(key);

		return this.allocatePage(KeyStore.calcBlockSize(codec, sr), sr.toArray(), 0, sr.getLimit());
	}

}
