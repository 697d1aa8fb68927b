/*
 * Coordinates transactions over a page cache. Each Transaction reads through a snapshot CacheLayer
 * and buffers its writes in a map, then commits under commitLock. During the commit the
 * PageAllocator and KeyStore process the writes, and FilePageStore.publish installs the new pages
 * while pushing the old images into the layer chain. Flushing is deferred: the Producer returned
 * by finalizeCommit and ordered by the TurnSequencer merges the queued PageBatch objects, swaps
 * them into the Swapper and starts a new head layer. When an older layer is released, its pending
 * keys move to the next older layer, or to the PageAllocator at the end of the chain; the first
 * failure stays in fatalError and is rethrown by beginTransaction and the commit paths.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.E.DataBaseShutdownException;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.Map;

public final class DatabaseCore implements Flushable {

	// snapshot view of committed pages, chained to the previous layer
	final class CacheLayer implements Flushable {
		/**
		 * Registers a listener on the parent's handle, so that this layer relinks past the parent
		 * when the parent is released.
		 */
		public CacheLayer(RefCounted<CacheLayer> parent, DatabaseCore owner) {
			this.parent = parent;
			this.owner = owner;
			if (this.parent != null) {
				parent.onRelease = new LayerChainListener();
			}
		}

		/**
		 * Fires when the parent's handle is released. The parent's own parent becomes this layer's
		 * parent and the listener moves with it, and the released layer's pending keys are merged
		 * into that older layer; with no older layer left, they go straight to
		 * PageAllocator.process.
		 */
		private final class LayerChainListener extends Callback<RefCounted<CacheLayer>> {
			@Override
			public void accept(RefCounted<CacheLayer> cs) {
				var prev = parent.get();
				parent = prev.parent;
				if (parent != null) {
					parent.onRelease = this;
					parent.get().addPending(prev.pending);
				} else {
					if (prev.pending != null) {
						owner.database.getPageAllocator().process(prev.pending);
					}
				}
			}
		}

		SimpleList<PageMeta> pending;
		/**
		 * For each page changed by a commit since this layer became the snapshot, holds the image
		 * the page had before that change. It is replaced whole and is volatile, so find and
		 * hasEntry never see a half-built map.
		 */
		private volatile CheckedMap<PageMeta, CacheEntry> overlay = null;
		RefCounted<CacheLayer> parent;
		DatabaseCore owner;

		// in lock
		public void addPending(SimpleList<PageMeta> keys) {
			synchronized (this) {
				if (keys != null && keys.size() > 0) {
					if (this.pending == null) {
						this.pending = new SimpleList<PageMeta>();
					}
					this.pending.addAll(keys);
				}
			}
		}

		/**
		 * The cache lookup runs even when the overlay wins, so the page is loaded into the cache
		 * either way. An overlay hit means a later commit replaced the page, and the older image
		 * is returned instead.
		 */
		public CacheEntry find(PageMeta key) {
			CacheEntry res = owner.pageStore.getOrLoad(key);
			if (overlay != null) {
				CacheEntry orv = overlay.get(key);
				if (orv != null) {
					res = orv;
				}
			}
			return res;
		}

		// in lock
		public void pushLayer(CheckedMap<PageMeta, CacheEntry> overlay) {
			// When nothing is new, filtered stays null, and the call on the parent returns here at
			// once.
			if (overlay == null || overlay.size() <= 0) {
				return;
			}
			// Copy-on-write with room for three times the combined size. Existing entries win: a
			// key already present keeps its older image. Example: this overlay holds A and the
			// incoming one holds A and B; A stays, B is added, and only B is forwarded to the
			// parent, which applies the same rule.
			CheckedMap<PageMeta, CacheEntry> newOverlay = new CheckedMap<PageMeta, CacheEntry>(
					(this.overlay == null ? overlay.size() : overlay.size() + this.overlay.size()) * 3);

			CheckedMap<PageMeta, CacheEntry> filtered = null;

			if (this.overlay != null) {
				for (var e : this.overlay) {
					newOverlay.putNew(e.getKey(), e.getValue());
				}
			}
			for (var e : overlay) {
				if (!newOverlay.containsKey(e.getKey())) {
					newOverlay.putNew(e.getKey(), e.getValue());
					if (filtered == null)
						filtered = new CheckedMap<PageMeta, CacheEntry>(overlay.size());
					filtered.putNew(e.getKey(), e.getValue());
				}
			}
			this.overlay = newOverlay;
			if (parent != null) {
				parent.get().pushLayer(filtered);
			}
		}

		/**
		 * Returns true when a commit since this layer began changed the key; commitWithTask uses
		 * this as its conflict test.
		 */
		public boolean hasEntry(PageMeta key) {
			if (overlay == null) {
				return false;
			}
			return overlay.containsKey(key);
		}

		@Override
		public void flush() {
			this.owner = null;
			this.parent = null;
		}
	}

	private TurnSequencer tracker = new TurnSequencer();

	private Object flushLock = new Object();
	private Object commitLock = new Object();
	/**
	 * Guards swaps of layerHead and is shared with every RefCounted layer handle.
	 */
	private RefCounted.Token layerLock = new RefCounted.Token();

	/**
	 * The newest layer. New transactions retain it, and swapLayer replaces it after each flush
	 * run.
	 */
	private volatile RefCounted<CacheLayer> layerHead;
	private Database database;
	private FilePageStore pageStore;

	/**
	 * Non-null only while a transaction holds commitLock; Transaction.get uses it to read the live
	 * store instead of the snapshot.
	 */
	private Transaction activeTransaction;
	/**
	 * The first recorded failure. Once it is set, new transactions and commits throw it, and
	 * Transaction.flush skips committing and releasing.
	 */
	volatile RuntimeException fatalError;

	public DatabaseCore(Swapper swapper, Database database) {
		int pageCount = database.getConfig().CachePageCount;
		this.fatalError = null;
		this.database = database;

		pageStore = new FilePageStore(swapper, pageCount, database.isPrimary);
		layerHead = new RefCounted<CacheLayer>(new CacheLayer(null, this), layerLock);

	}

	@Override
	public void flush() {
		// fatalError is set before teardown, so callers that check it throw instead of touching
		// the released store.
		synchronized (flushLock) {
			if (fatalError == null)
				fatalError = new DataBaseShutdownException("CD");
			pageStore = (FilePageStore) Disposer.dispose(pageStore);
			layerHead.release();
			tracker = null;
			layerHead = null;
			database = null;
			commitLock = flushLock = null;
			layerLock = null;
		}
	}

	/**
	 * The new head is linked to the old one before the core's reference to the old handle is
	 * released, so the chain stays intact while transactions still retain older layers.
	 */
	private void swapLayer() {
		synchronized (layerLock) {
			var rc = layerHead;
			layerHead = new RefCounted<CacheLayer>(new CacheLayer(layerHead, this), layerLock);
			rc.release();
		}
	}

	public FilePageStore getPageStore() {
		return this.pageStore;
	}

	public Transaction beginTransaction(Socket socket) {
		if (this.fatalError != null) {
			throw fatalError;
		}
		// Holding layerLock keeps the head from being swapped between reading it and retaining it.
		synchronized (layerLock) {
			return Transaction.create(layerHead, this, socket);
		}
	}

	public static final class Transaction implements Flushable {

		public static Transaction create(RefCounted<CacheLayer> head, DatabaseCore owner, Socket socket) {
			return new Transaction(head, owner, socket);
		}

		private Transaction(RefCounted<CacheLayer> head, DatabaseCore owner, Socket socket) {
			// Retaining the head keeps the layer and its overlay alive until flush releases it.
			head.retain();
			this.layerHead = head;
			this.layer = head.get();
			this.owner = owner;
			this.socket = socket;
			this.committed = false;
		}

		private RefCounted<CacheLayer> layerHead;
		private CacheLayer layer;
		private DatabaseCore owner;

		private BufferStream buffer = null;
		/**
		 * When hasSequence is set before commitWithTask, sequence receives a counter value
		 * allocated under commitLock.
		 */
		public long sequence;
		public boolean hasSequence = false;
		/**
		 * Keys the transaction depends on without writing them; commitWithTask returns Conflict if
		 * any of them changed after the layer was taken.
		 */
		private SimpleList<PageMeta> pendingKeys = null;
		boolean committed;

		public void addPendingKey(PageMeta key) {
			if (pendingKeys == null) {
				pendingKeys = new SimpleList<PageMeta>();
			}
			pendingKeys.add(key);
		}

		/**
		 * Created lazily and reused; callers reset the position before writing, so its contents do
		 * not carry over between uses.
		 */
		public BufferStream getBuffer() {
			if (buffer == null) {
				buffer = Buffers.newDynamicBuffer();
			}
			return buffer;
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			if (owner != null) {
				var ex = owner == null ? null : owner.fatalError;
				this.flush();
				Trace.Log.write(this.socket.ID + " " + (ex != null ? " CD " : ""));
			}
		}

		@Override
		public void flush() {
			if (layer != null && owner.fatalError == null) {
				if (!committed) {
					commitPending();
				}
				if (layerHead != null) {
					layerHead.release();
					layerHead = null;
				}
			}
			layer = null;
			writes = null;
			owner = null;
			buffer = null;
		}

		public DatabaseCore getOwner() {
			return owner;
		}

		/**
		 * Pages written by this transaction, keyed by page. get checks this map before any layer,
		 * and each commit path sets it to null when it finishes.
		 */
		CheckedMap<PageMeta, CacheEntry> writes = new CheckedMap<PageMeta, CacheEntry>();

		public Socket socket;

		public PageBatch createContext() {
			return new PageBatch(socket);
		}

		/**
		 * Finishes a transaction without conflict checks. It does nothing unless isPrimary is set,
		 * yet committed is always set first, so flush will not call it again.
		 */
		public void commitPending() {
			committed = true;
			if (!owner.database.isPrimary) {
				return;
			}
			Producer<PageBatch> tick = null;
			if (owner.fatalError != null) {
				throw owner.fatalError;
			}
			try {
				if (writes.size() > 0) {
					// Committers are serialised on commitLock. activeTransaction makes get read the
					// live store rather than the snapshot layer while the commit runs.
					synchronized (owner.commitLock) {
						owner.activeTransaction = this;
						try {
							tick = prepareCommit(false, this.createContext());
						} finally {
							owner.activeTransaction = null;
						}
					}
				}
				// tick is null when nothing was published; otherwise it runs the flush of the
				// queued batches outside commitLock.
				runDeferred(tick);
			} catch (Throwable ex) {
				// Only the first error is stored; later ones are still rethrown but do not replace
				// it.
				owner.fatalError = owner.fatalError != null ? owner.fatalError : wrapError(ex);
				Errors.raise(ex);
			} finally {
				writes = null;
			}
		}

		/**
		 * The path used when isPrimary is off. In mirror mode it refuses with Duplicate and leaves
		 * committed as false.
		 */
		public CommitResult commit(PageBatch batch) {
			if (owner.database.isPrimary) {
				return CommitResult.Duplicate;
			}
			committed = true;
			if (owner.fatalError != null) {
				throw owner.fatalError;
			}
			try {
				Producer<PageBatch> tick = null;
				synchronized (owner.commitLock) {
					owner.activeTransaction = this;
					try {
						// batch is taken as the full page set, so the allocator and key-store pass
						// in prepareCommit is skipped.
						tick = finalizeCommit(batch);
					} finally {
						owner.activeTransaction = null;
					}
				}
				runDeferred(tick);
				return CommitResult.OK;
			} catch (Throwable ex) {
				owner.fatalError = owner.fatalError != null ? owner.fatalError : wrapError(ex);
				return (CommitResult) Errors.raise(ex);
			} finally {
				writes = null;
			}
		}

		/**
		 * Optimistic commit for isPrimary mode. It returns Conflict when any key this transaction
		 * depends on, or any non-new page it writes, was changed by a commit after its layer was
		 * taken.
		 */
		public CommitResult commitWithTask(PageBatch ctx, CommitTask job) {

			if (!owner.database.isPrimary) {
				return CommitResult.Duplicate;
			}
			committed = true;

			if (owner.fatalError != null) {
				throw owner.fatalError;
			}
			try {
				Producer<PageBatch> tick = null;
				synchronized (owner.commitLock) {
					// check my pending
					if (pendingKeys != null) {

						for (var key : pendingKeys) {
							if (layer.hasEntry(key)) {
								commitPending();
								return CommitResult.Conflict;
							}
						}
					}
					// check write conflicts
					if (writes.size() > 0) {

						for (var e : writes) {
							// allocate gives new pages these variant states, and they are the only
							// writes exempt from the check.
							if (e.getValue().state instanceof EntryState.EntryStateVariant) {
								continue;
							}
							if (layer.hasEntry(e.getKey())) {
								commitPending();
								return CommitResult.Conflict;
							}
						}
					}
					// allocate sequence
					if (hasSequence) {
						// The allocation happens inside commitLock, so sequences follow commit order.
						sequence = getOwner().database.getKeyStore().addCounter(GlobalDatabaseConfig.C.UpdateIncrementPos, 1L);
					}

					// start commit
					owner.activeTransaction = this;

					try {
						if (job != null) {
							try {
								// The task runs with activeTransaction set, so its reads through
								// get see the live store rather than the snapshot. Any result
								// other than OK is returned as is, and a throw becomes
								// IndexConstraint.
								CommitResult initRs = job.execute();
								// error
								if (initRs != CommitResult.OK) {
									// clear
									commitPending();
									return initRs;
								}
								// reload my page version
								for (var ke : this.writes) {
									// encode builds a ValueSource only for entries whose codec is
									// still unset, using the provider the task left in place.
									ke.getValue().encode(this.getBuffer());
								}
							} catch (Throwable e) {
								if (BoxSystem.performance.PrintEnable) {
									Trace.log(e.getClass().getSimpleName() + ":" + e.getMessage(), new Object[0]);
								}
								// clear
								commitPending();
								return CommitResult.IndexConstraint;
							}
						}

						// With true, prepareCommit first copies writes into ctx.pages and collects
						// PlaceholderEntry keys as the logically modified ones.
						tick = prepareCommit(true, ctx);
					} finally {
						owner.activeTransaction = null;
					}
				}

				runDeferred(tick);
				return CommitResult.OK;
			} catch (Throwable ex) {
				owner.fatalError = owner.fatalError != null ? owner.fatalError : wrapError(ex);
				return (CommitResult) Errors.raise(ex);
			} finally {
				writes = null;
			}
		}

		/**
		 * Loops until the allocator adds nothing more. Each round marks the current entries
		 * modified, lets the PageAllocator process them, and gathers any still-unmodified entries
		 * it put into writes for the next round. The collected keys then go to the layer, the key
		 * store is flushed, and the resulting writes join ctx.pages before finalizeCommit.
		 */
		private Producer<PageBatch> prepareCommit(boolean isSingleCommit, PageBatch ctx) {
			if (isSingleCommit && writes.size() > 0) {
				for (var kx : writes) {
					ctx.pages.putNew(kx.getKey(), kx.getValue());
				}
			}
			SimpleList<PageMeta> logicModifiedKeys = new SimpleList<PageMeta>();

			var mod = new CheckedMap<PageMeta, CacheEntry>(writes);
			writes.clear();
			// logic update
			while (mod.size() > 0) {

				for (var kx : mod) {
					kx.getValue().modified = true;

					if (isSingleCommit) {
						if (kx.getValue() instanceof CacheEntry.PlaceholderEntry) {
							logicModifiedKeys.add(kx.getKey());
						}
					} else {
						if (kx.getValue().state instanceof EntryState.EntryStateVariant) {
							logicModifiedKeys.add(kx.getKey());
						}
					}
				}

				// update WRITE
				owner.database.getPageAllocator().process(this, isSingleCommit, mod);
				// Only the first round uses the caller's flag; entries that the allocator produces
				// are always handled as single-commit.
				isSingleCommit = true;

				// get newly added
				if (writes.size() > 0) {

					for (var kx : mod) {
						// An entry that ends in NEWM_END passes that state to a NEWM entry the
						// allocator placed under the same key.
						if (kx.getValue().state == EntryState.NEWM_END) {
							var next = writes.get(kx.getKey());
							if (next != null && next.state == EntryState.NEWM) {
								next.state = EntryState.NEWM_END;
							}
						}
					}
				}

				mod.clear();
				if (writes.size() > 0) {
					// put left to mod
					for (var kx : writes) {
						if (kx.getValue().modified == false) {
							mod.putNew(kx.getKey(), kx.getValue());
						}
					}
				}
			}// !while

			// These keys reach PageAllocator.process only once this layer and all older layers
			// have been released.
			layer.addPending(logicModifiedKeys);
			logicModifiedKeys = null;

			owner.database.getKeyStore().flush(this);

			// copy back rs to Transaction pages;

			if (writes.size() > 0) {
				for (var kx : writes) {
					ctx.pages.putNew(kx.getKey(), kx.getValue());
				}
			}

			// When isPrimary is off, reaching this point with pages to write counts as an error.
			if (!this.owner.database.isPrimary) {
				if (ctx.pages.size() > 0) {
					Errors.raise("!EMST");
				}
			}
			return finalizeCommit(ctx);
		}

		/**
		 * mirror equals isPrimary, and haveWrite is its opposite. With isPrimary, each page
		 * encodes its ValueSource here. Without it, each page's bytes are rebuilt from the stored
		 * page and then patched by its codec. Entries are sorted by PageMeta.ORDER before
		 * publishing.
		 */
		private Producer<PageBatch> finalizeCommit(PageBatch ctx) {
			boolean mirror = owner.database.isPrimary;
			boolean haveWrite = mirror != true;

			writes.clear();

			final var mirrorList = new SimpleList<Map.Entry<PageMeta, CacheEntry>>(64);
			if (ctx.pages.size() > 0) {
				for (var e : ctx.pages) {
					if (mirror) {
						e.getValue().encode(this.getBuffer());
					}
					mirrorList.add(e);
				}
			}
			mirrorList.sort(new OrderComparator<Map.Entry<PageMeta, CacheEntry>>() {
				@Override
				public int compare(Map.Entry<PageMeta, CacheEntry> entry0, Map.Entry<PageMeta, CacheEntry> entry1) {
					return PageMeta.ORDER.compare(entry0.getKey(), entry1.getKey());
				}
			});
			// write back
			if (haveWrite) {

				for (var kx : mirrorList) {

					var tmp = owner.pageStore.getOrLoad(kx.getKey());
					// The stored image is copied first, up to the shorter length, so copyTo
					// overwrites only the span it writes. For example, a 64-byte stored page and a
					// 48-byte entry copy 48 bytes.
					var copySize = Math.min(tmp.getBytes().length, kx.getValue().getBytes().length);
					ArrayCopy.arraycopy(tmp.getBytes(), 0, kx.getValue().getBytes(), 0, copySize);
					kx.getValue().encode(null).writeTo(kx.getValue());

				}
			}
			// push to cache
			if (ctx.pages.size() > 0) {
				// layerLock keeps swapLayer from replacing the head while the old images are
				// pushed into it.
				synchronized (owner.layerLock) {
					var layer = owner.layerHead.get();
					owner.pageStore.publish(ctx, mirrorList, layer);
				}
				if (ctx.replicated && owner.database.getRecycler() != null) {
					owner.database.getRecycler().signal(this);
				}
			}

			if (ctx.pages.size() > 0) {
				// A Producer is returned only when pages were published; the TurnSequencer orders
				// the runs of these producers.
				return owner.tracker.sequenced(new Producer<PageBatch>() {
					public PageBatch produce() {
						try {
							// A batch already swapped in by an earlier run is returned at once.
							if (ctx.flushing) {
								return ctx;
							}
							synchronized (owner.flushLock) {

								if (owner.fatalError != null) {
									throw owner.fatalError;
								}

								// Batches are walked in queue order. A replicated batch is swapped
								// in alone, after any accumulated run is flushed; consecutive
								// other batches are merged while their peer DestAddress matches
								// the previous one. Example: A, A, replicated R, then B gives the
								// swaps merge(A,A), R, merge(B).
								PageBatch[] flushList = owner.pageStore.getSnapshot();
								var linkedList = new SimpleList<PageBatch>();

								for (var pt : flushList) {
									if (pt.replicated) {

										if (linkedList.size() > 0) {
											var merged = PageBatch.mergeAll(linkedList.toArray(PageBatch.class));
											owner.pageStore.getSource().swapIn(merged);
										}
										linkedList.clear();
										owner.pageStore.getSource().swapIn(pt);
									} else {
										if (linkedList.size() > 0
												&& pt.peer.DestAddress != linkedList.get(linkedList.size() - 1).peer.DestAddress) {
											var merged = PageBatch.mergeAll(linkedList.toArray(PageBatch.class));
											owner.pageStore.getSource().swapIn(merged);
											linkedList.clear();
											linkedList.add(pt);
										} else {
											linkedList.add(pt);
										}
									}
								}
								if (linkedList.size() > 0) {
									var merged = PageBatch.mergeAll(linkedList.toArray(PageBatch.class));
									owner.pageStore.getSource().swapIn(merged);
								}

								// Only these batches are dropped from the queue; batches published
								// meanwhile stay queued for the next run. A new head layer then
								// starts.
								owner.pageStore.setSnapshot(flushList);
								owner.swapLayer();
								for (var pt : flushList) {
									pt.flushing = true;
								}
							}
						} catch (Throwable ex) {
							owner.fatalError = owner.fatalError != null ? owner.fatalError : wrapError(ex);
							return (PageBatch) Errors.raise(ex);
						}
						return ctx;
					}

					@Override
					public PageBatch get() {
						return produce();
					}
				});
			}
			return null;

		}

		private Object errorLock = new Object();

		/**
		 * Reports the error unless it is the one already stored, and wraps a checked throwable so
		 * it can be held in fatalError.
		 */
		private RuntimeException wrapError(Throwable ex) {
			synchronized (errorLock) {
				if (ex != owner.fatalError) {
					BoxSystem.performance.CallUnhandledException(this, ex);
				}
				return ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
			}

		}

		/**
		 * The size is rounded with KeyStore.align32 before the PageAllocator is asked for a page.
		 * If the allocator answers with a virtual key, the key store hands out counter blocks
		 * until the Swapper contains one, and the entry is marked MEWC instead of NEWM.
		 */
		public CacheEntry allocate(int size, Provider rowEntry) {
			int aligned = KeyStore.align32(size);

			var state = EntryState.NEWM;

			var newKey = owner.database.getPageAllocator().locate(aligned);
			// no used page
			if (newKey.isVirtual()) {
				state = EntryState.MEWC;
				do {
					newKey = owner.database.getKeyStore().getCounterBlock(aligned);
				} while (!owner.pageStore.getSource().contains(newKey));
			}
			var res = new CacheEntry(newKey, rowEntry);
			res.state = state;
			writes.putNew(newKey, res);
			return res;
		}

		/**
		 * Replaces any staged write with a PlaceholderEntry and keeps the earlier state, so a page
		 * allocated in this transaction keeps its new-page state. Removing a key twice raises;
		 * with no earlier write, the state is CALL_DE.
		 */
		public void remove(PageMeta oldKey) {

			var state = EntryState.CALL_DE;

			var rv = writes.get(oldKey);
			if (rv != null) {
				if (rv instanceof CacheEntry.PlaceholderEntry) {
					Errors.raise();
				}
				state = rv.state;
			}

			var res = new CacheEntry.PlaceholderEntry(oldKey);
			res.state = state;
			writes.put(oldKey, res);
		}

		/**
		 * A second write to the same key reuses the existing entry and only swaps its provider, so
		 * its state, such as NEWM from allocate, is kept.
		 */
		public void put(PageMeta oldKey, Provider newEntry) {
			var rv = writes.get(oldKey);
			if (rv != null) {
				rv.setData(newEntry);
			} else {
				var res = new CacheEntry(oldKey, newEntry);
				res.state = EntryState.CALL_UPDATE;
				writes.putNew(oldKey, res);
			}
		}

		/**
		 * Lookup order: this transaction's writes first, then the live page store while this
		 * transaction holds the commit, otherwise the snapshot layer.
		 */
		public CacheEntry get(PageMeta key) {

			if (writes.size() > 0) {
				var rs = writes.get(key);
				if (rs != null) {
					return rs;
				}
			}
			if (owner.activeTransaction == this) {
				return owner.pageStore.getOrLoad(key);
			}
			return layer.find(key);
		}

	}

	private static void runDeferred(Producer<PageBatch> tock) {
		if (tock != null) {
			tock.get();
		}
	}

	/**
	 * Work that commitWithTask runs under commitLock. Any result other than OK aborts the commit,
	 * and a throw is reported as IndexConstraint.
	 */
	public abstract static class CommitTask {
		public abstract CommitResult execute();
	}
}
