/*
 * Writes committed page batches into one page file through a read-write stream, and opens
 * StreamCount read-only streams on the same file as partitions. contains grows the file ahead of a
 * page, swapIn writes and flushes, and flush disposes every stream.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;

/**
 * Writes each flushed batch straight into the page file, the last image of every page winning.
 * It makes no file besides the page file.
 */
public final class LastSwapper extends Swapper {

	public static String toFileName(String name) {
		return name + ".swp";
	}

	private final IBStream file;
	private final Partition[] partitions;
	private final long growth;

	LastSwapper(DatabaseConfig cfg, String name) {
		String fileName = DataFileNames.toFileName(name);
		file = cfg.CreateStream(fileName, StreamAccess.ReadWrite);
		partitions = new Partition[cfg.StreamCount];
		for (int i = 0; i < partitions.length; i++) {
			partitions[i] = new Partition(cfg.CreateStream(fileName, StreamAccess.Read));
		}
		// Kept at least 1, so the rounding in contains never divides by zero.
		growth = Math.max(1, cfg.FileIncSize);
	}

	@Override
	public boolean isEmpty() {
		return file.Length() == 0;
	}

	@Override
	public Partition[] partitions() {
		return partitions;
	}

	@Override
	public boolean contains(PageMeta key) {
		if (key.end() > file.Length()) {
			// Rounds the page's end up to a multiple of growth: end 5000 with growth 4096 gives
			// 8192. Every key is reported present.
			file.SetLength((key.end() + growth - 1) / growth * growth);
		}
		return true;
	}

	@Override
	public void swapIn(PageBatch batch) {
		write(batch);
		file.Flush();
	}

	private void write(PageBatch batch) {
		if (batch.parts != null) {
			// Parts are written in commit order, so a page held by several parts ends with its
			// last image.
			for (PageBatch part : batch.parts) {
				write(part);
			}
			return;
		}
		BlockSink sink = new BlockSink() {
			@Override
			public void copyTo(long offset, byte[] src, int start, int len) {
				file.Write(offset, src, start, len);
			}
		};
		SimpleList<PageMeta> keys = new SimpleList<PageMeta>(batch.pages.keys());
		// Sorted by offset, so the writes move through the file in order.
		keys.sort(PageMeta.ORDER);
		for (PageMeta key : keys) {
			CacheEntry entry = batch.pages.get(key);
			entry.encode(null).writeTo(sink);
			// Cleared so PageCache.reserve may evict the entry now that its bytes are in the file.
			entry.modified = false;
		}
	}

	@Override
	public void flush() {
		Disposer.dispose(file);
		for (Partition p : partitions) {
			Disposer.dispose(p.stream);
		}
	}
}
