package zalsaTix.bytecodes;

public final class Fragment {
	/**
	 * Marks the start of a fixed-width field. A reader moves to the field's end on finish; a
	 * writer reports through size how many bytes are left to pad.
	 */
	public static final class FragmentCursor {
		private final PageReader reader;
		private final ByteWriter writer;
		private final int start;
		private final int len;

		public FragmentCursor(PageReader reader, int len) {
			this.reader = reader;
			this.writer = null;
			this.start = reader.getPosition();
			this.len = len;
		}

		public FragmentCursor(ByteWriter writer, int len) {
			this.reader = null;
			this.writer = writer;
			this.start = writer.getPosition();
			this.len = len;
		}

		/**
		 * Only for a cursor built on a reader: it jumps to start + len however much of the field
		 * was read.
		 */
		public void finish() {
			reader.setPosition(start + len);
		}

		/**
		 * Only for a cursor built on a writer. With len 16 and 10 bytes written since start, 6 are
		 * left to pad.
		 */
		public int size() {
			return len - (writer.getPosition() - start);
		}
	}
}
