/*
 * Builds an engine database for an address from a config and a box recycler that a subclass
 * supplies. It applies the config's table metadata in a first session, then wraps the engine as a
 * Database whose boxes each get a new engine session. A box dispatches each BEntity action on its
 * ActionType ordinal to one call on its transaction. Execute decodes a byte batch of actions, runs
 * each one through that same dispatch and encodes the results. Page actions address a page by a
 * UUID that packs its offset and size.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.ArgumentBase;
import zalsaTix.bytecodes.BufferStream;
import zalsaTix.bytecodes.Cursor;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.KeyCodec;
import zalsaTix.bytecodes.PageMeta;
import zalsaTix.bytecodes.SimpleList;
import zalsaTix.bytecodes.TableMetadataSet;
import zalsaTix.bytecodes.Transaction;

import java.util.UUID;

/**
 * Opens the engine database of an address and hands out boxes on it. The tables declared in the
 * config are brought into the engine's catalogue before the first box.
 */
public abstract class LocalDatabaseServer {

	protected abstract DatabaseConfig BuildDatabaseConfig(long address);

	protected abstract IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig cfg);

	public Database getInstance(long address) {
		DatabaseConfig cfg = BuildDatabaseConfig(address);
		zalsaTix.bytecodes.Database engine = new zalsaTix.bytecodes.Database(address,
				DatabaseConfig.GetNameByAddrDefault(address), cfg, BuildBoxRecycler(address, cfg));
		// The setup session uses a random id, with source and destination both zero.
		Transaction t = engine.beginSession(Socket.Create(UUID.randomUUID(), 0, 0));
		try {
			// A commit happens only when applyTo returns true, so an unchanged catalogue opens
			// without a commit.
			if (((TableMetadataSet) cfg.Metadata()).applyTo(t)) {
				t.commit().Assert();
			}
		} catch (RuntimeException e) {
			// On failure both the session and the engine are flushed before the exception is
			// rethrown.
			t.flush();
			engine.flush();
			throw e;
		}
		t.flush();
		return new LocalDatabase(address, engine);
	}

	private static final class LocalDatabase extends Database {
		private final zalsaTix.bytecodes.Database engine;

		LocalDatabase(long address, zalsaTix.bytecodes.Database engine) {
			super(address);
			this.engine = engine;
		}

		@Override
		public Box cube(long sockID) {
			// Each call starts a new engine session with a random id and sockID as its
			// destination.
			return new LocalBox(localAddress(), sockID, engine.beginSession(Socket.Create(UUID.randomUUID(), 0, sockID)));
		}

		@Override
		public void close() {
			// Closing flushes the engine. Boxes already handed out are not closed here.
			engine.flush();
		}
	}

	/**
	 * Carries each action into one engine transaction. Closing the box without a commit leaves
	 * no trace.
	 */
	private static final class LocalBox extends Box {
		private final Transaction tx;

		LocalBox(long address, long destAddr, Transaction tx) {
			super(address, destAddr);
			this.tx = tx;
		}

		@Override
		public void close() {
			tx.flush();
		}

		@SuppressWarnings("unchecked")
		@Override
		public <R> R Action(BEntity action) {
			return (R) run(action);
		}

		private Object run(BEntity a) {
			// Value holds the result class for reads and the record for writes. Key holds the key,
			// the query arguments, the page UUID or the batch bytes.
			switch (a.ActionType_2.Ord) {
			case ActionType.Ord_SelectByKey:
				return tx.findValue((Class<?>) a.Value, a.TableName, false, a.Key);
			case ActionType.Ord_Select:
				// Read whole while the box is open.
				return new SimpleList<Object>(tx.<Object>openCursor(query(a, (Class<?>) a.Value), -1, false));
			case ActionType.Ord_SelectCount:
				// Counting steps a cursor over every matching row instead of building a list.
				Cursor<Object> rows = tx.<Object>openCursor(query(a, Object.class), -1, false).openCursor();
				long count = 0;
				while (rows.moveNext()) {
					count++;
				}
				return count;
			case ActionType.Ord_NewId:
				// Key must be a Short and Value a Long here, or the casts throw
				// ClassCastException.
				return tx.incrementCounter((Short) a.Key, (Long) a.Value);
			case ActionType.Ord_Commit:
				return tx.commit();
			case ActionType.Ord_Delete:
				// Delete, update and insert report whether the engine returned a non-null result.
				return tx.deleteByKey(a.TableName, a.Key) != null;
			case ActionType.Ord_Update:
				return tx.putKeyed(a.TableName, a.Key, a.Value) != null;
			case ActionType.Ord_Insert:
				return tx.put(a.TableName, a.Value) != null;
			case ActionType.Ord_Execute:
				// A batch runs in this same transaction, so a Commit request inside it commits the
				// box's work.
				return runBatch((byte[]) a.Key);
			case ActionType.Ord_Page_Delete:
				return toUUID(tx.flushEntity(toMeta(a.Key)));
			case ActionType.Ord_Page_Update:
				return toUUID(tx.update(toMeta(a.Key), a.Value));
			case ActionType.Ord_Page_Select:
				return tx.read((Class<?>) a.Value, toMeta(a.Key));
			case ActionType.Ord_Page_Insert:
				return toUUID(tx.store(a.Value, null));
			case ActionType.Ord_Page_Update_Part:
				return toUUID(tx.updateBlocks(toMeta(a.Key),
						new SimpleList<FileChannel.AddressBlock>((FileChannel.AddressBlock[]) a.Value)));
			default:
				return Errors.fail("unsupported action " + a.ActionType_2);
			}
		}

		private static ArgumentBase query(BEntity a, Class<?> type) {
			return new ArgumentBase(a.TableName, (Object[]) a.Key, type);
		}

		/**
		 * Runs a batch of requests, each its action type, then the table name, key and value in
		 * KeyCodec form and the Length int. The results come back as one encoded array: a query's
		 * rows as an array, a commit result as its Ord.
		 */
		private byte[] runBatch(byte[] requests) {
			BufferStream in = new BufferStream(requests);
			SimpleList<Object> results = new SimpleList<Object>();
			// Requests are read until the buffer is used up, so an empty array gives an empty
			// result array.
			while (in.getPosition() < requests.length) {
				ActionType type = in.getActionType();
				String table = (String) KeyCodec.read(in);
				Object key = KeyCodec.read(in);
				Object value = KeyCodec.read(in);
				// Each request goes through run, so a batch can hold any action run accepts,
				// nested Execute included.
				Object r = run(new BEntity(table, type, key, value, in.getInt()));
				// Lists and commit results are reduced to an array and an ordinal, so the encoded
				// array holds plain values.
				if (r instanceof Iterable) {
					r = DB.array((Iterable<?>) r);
				} else if (r instanceof CommitResult) {
					r = ((CommitResult) r).Ord;
				}
				results.add(r);
			}
			return ByteTool.ArrayConvert(results.toArray(Object.class));
		}

		private static UUID toUUID(PageMeta meta) {
			// The page offset goes in the high 64 bits and the size in the low 64. toMeta reverses
			// this: offset 4096 and size 512 round-trip through UUID(4096, 512).
			return new UUID(meta.offset, meta.size);
		}

		private static PageMeta toMeta(Object address) {
			UUID id = (UUID) address;
			// The cast to int restores the size, which toUUID stored as a widened value.
			return PageMeta.of(id.getMostSignificantBits(), (int) id.getLeastSignificantBits());
		}
	}
}
