package zalsaTix.bytecodes;

import zalsaTix.LocalServer.Replication.Socket;

/**
 * One commit's pages: published into the cache, then swapped into the page file.
 */
public final class PageBatch {
	public final CheckedMap<PageMeta, CacheEntry> pages = new CheckedMap<PageMeta, CacheEntry>();
	public boolean replicated = false;
	public boolean flushing = false;
	public final Socket peer;
	/**
	 * Set on a merged batch only: its parts, in commit order.
	 */
	PageBatch[] parts;

	public PageBatch(Socket peer) {
		this.peer = peer;
	}

	/**
	 * Page codecs may be deltas and several batches may hold the same page, so the merged batch
	 * keeps every batch and they are swapped in their order.
	 */
	public static PageBatch mergeAll(PageBatch[] batches) {
		// A single batch is returned as is and gets no parts.
		if (batches.length == 1) {
			return batches[0];
		}
		// The merged batch takes the first batch's peer; its own pages map stays empty, and
		// LastSwapper writes the parts.
		PageBatch merged = new PageBatch(batches[0].peer);
		merged.parts = batches;
		return merged;
	}
}
