/*
 * Pairs a file offset with a size to address one page. Equality covers both fields, ORDER sorts by
 * offset alone, and SERIALIZER reads and writes it through the block calls of the reader and
 * writer.
 */
package zalsaTix.bytecodes;

/**
 * A page address: a long file offset and an int size, 12 bytes when written. A negative offset
 * is virtual: it names no page of the file.
 */
public final class PageMeta implements Matcher<PageMeta> {
	public final long offset;
	public final int size;

	public PageMeta(long offset, int size) {
		this.offset = offset;
		this.size = size;
	}

	public static PageMeta create(long offset, int size) {
		return new PageMeta(offset, size);
	}

	public static PageMeta of(long offset, int size) {
		return new PageMeta(offset, size);
	}

	/**
	 * Shared virtual key (-1, 0), returned by PageAllocator.locate when no free page fits.
	 */
	private static final PageMeta EMPTY = new PageMeta(-1, 0);

	public static PageMeta empty() {
		return EMPTY;
	}

	public long end() {
		// First byte past the page: (8192, 100) ends at 8292.
		return offset + size;
	}

	public boolean isVirtual() {
		return offset < 0;
	}

	@Override
	public boolean sameAs(PageMeta another) {
		return another != null && offset == another.offset && size == another.size;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PageMeta && sameAs((PageMeta) obj);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal keys hash alike.
		return Long.hashCode(offset) * 31 + size;
	}

	@Override
	public String toString() {
		return "(" + offset + "," + size + ")";
	}

	public static final OrderComparator<PageMeta> ORDER = new OrderComparator<PageMeta>() {
		@Override
		public int compare(PageMeta o1, PageMeta o2) {
			// Size is ignored, so (0, 10) and (0, 20) compare as equal here though equals tells
			// them apart.
			return compareLongs(o1.offset, o2.offset);
		}
	};

	public static final Schema<PageMeta> SERIALIZER = new Schema<PageMeta>() {
		@Override
		public int size() {
			return 12;
		}

		@Override
		public PageMeta readValue(PageReader reader) {
			return reader.getBlock();
		}

		@Override
		public void writeValue(ByteWriter writer, PageMeta value) {
			writer.putBlock(value);
		}
	};
}
