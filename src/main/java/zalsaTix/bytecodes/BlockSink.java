package zalsaTix.bytecodes;

/**
 * Offsets are positions in the whole file, not within a page.
 */
public interface BlockSink {
	/**
	 * offset is an absolute file offset.
	 */
	void copyTo(long offset, byte[] src, int start, int len);
}
