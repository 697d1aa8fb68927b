/*
 * Holds one page's byte image, keyed by a PageMeta, together with the Provider that supplies its
 * logical value and the ValueSource that writes that value back into the image through copyTo.
 * loadData creates the Provider lazily through a PageLoader, and encode builds and caches the
 * ValueSource from it.
 */
package zalsaTix.bytecodes;

public class CacheEntry implements BlockSink, Cacheable {
	public boolean modified = false;
	public boolean detached = false;

	public EntryState state;

	private volatile Provider data;
	private ValueSource codec;
	private final PageMeta key;

	private byte[] bytes;

	public CacheEntry(PageMeta key, Provider data) {
		this.key = key;
		this.bytes = null;
		this.setData(data);
	}

	public CacheEntry(PageMeta key, ValueSource codec) {
		this.key = key;
		this.codec = codec;
		this.bytes = new byte[key.size];
	}

	public void setCodec(ValueSource codec) {
		this.codec = codec;
	}

	public void setData(Provider data) {
		this.data = data;
	}

	/**
	 * Double-checked: the volatile read skips the lock once data exists, and the second check
	 * inside the lock keeps only one PageLoader result. A detached entry drops its byte array once
	 * the provider has been built.
	 */
	public Provider loadData(PageLoader provider) {
		if (data != null) {
			return data;
		}
		synchronized (this) {
			if (data != null) {
				return data;
			}
			data = provider.create(this);
			if (detached) {
				this.bytes = null;
			}
		}
		return data;
	}

	public ValueSource encode(BufferStream buffer) {
		if (codec == null) {
			codec = data.provide(this, buffer);
		}
		return codec;
	}

	public void clearCodec() {
		codec = null;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public BufferStream toBuffer() {
		if (this.bytes == null) {
			Errors.raise();
		}
		return new BufferStream(this.bytes);
	}

	@Override
	public long getOffset() {
		return key.offset;
	}

	@Override
	public PageMeta getKey() {
		return key;
	}

	@Override
	public void copyTo(long offset, byte[] src, int start, int len) {
		// offset is absolute in the file, so subtracting the page's own offset gives the array
		// index; for example, a page at 4096 written at 4100 lands at index 4.
		int relativePos = (int) (offset - this.key.offset);
		ArrayCopy.arraycopy(src, start, this.bytes, relativePos, len);
	}

	public static class PlaceholderEntry extends CacheEntry {
		public PlaceholderEntry(PageMeta key) {
			super(key, ConstantProvider.EMPTY);
		}
	}

	public static class UnloadedEntry extends CacheEntry {

		public UnloadedEntry(PageMeta key) {
			super(key, (Provider) null);
		}
	}
}
