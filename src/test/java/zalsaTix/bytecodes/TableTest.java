/*
 * Drives PageTree over an IndexTable bound to one transaction. Shuffled inserts must split pages
 * yet still scan in key order both ways, and removals return the stored entry until the tree is
 * empty and usable again. A non-unique codec orders equal keys by record, and Converter pulls
 * typed keys from maps, bare values and arrays.
 */
package zalsaTix.bytecodes;

import org.junit.jupiter.api.Test;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.IO.BoxMemoryStreamConfig;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

public class TableTest {

	/**
	 * A tree on a transaction's private index view, over a fresh memory database.
	 */
	static PageTree<RecordRef> tree(RecordCodec codec) {
		// The database sits on an empty memory stream and the transaction comes from a socket with
		// a random id; the tree starts from a freshly inserted page.
		Database db = new Database(1, "t", new BoxMemoryStreamConfig(new byte[0]), null);
		DatabaseCore.Transaction session = db.getStorage().beginTransaction(Socket.Create(UUID.randomUUID(), 1, 0));
		IndexTable<RecordRef> pages = new IndexTable<RecordRef>(RecordRef.class, session, codec);
		return new PageTree<RecordRef>(pages, pages.insert().getKey(), codec.treeOrder);
	}

	static RecordRef ref(long record, Object key) {
		// The record number is what getAppId returns later; lookups pass -1 because a unique tree
		// matches on the key alone.
		return new RecordRef(PageMeta.of(record, 64), key);
	}

	static List<Object> keys(CursorSource<RecordRef> source) {
		List<Object> r = new ArrayList<Object>();
		for (RecordRef ref : CursorIterable.wrap(source)) {
			r.add(ref.getValue());
		}
		return r;
	}

	@Test
	public void fullPagesSplitAndKeepOrder() {
		PageTree<RecordRef> tree = tree(new RecordCodec(new Class<?>[] { Integer.class }, true));
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 0; i < 3000; i++) {
			values.add(i);
		}
		// The fixed seed keeps the shuffled order, and with it every split, the same on each run.
		Collections.shuffle(values, new Random(7));
		for (int v : values) {
			assertSame(CommitResult.OK, tree.add(ref(100 + v, v)));
		}
		Collections.sort(values);
		assertEquals(values, keys(tree.scan(false)));
		Collections.reverse(values);
		assertEquals(values, keys(tree.scan(true)));
		// Gives the keys below 3, here in ascending order.
		assertEquals(List.of(0, 1, 2), keys(tree.scanFrom(3)));
		assertEquals(1234L + 100, tree.find(ref(-1, 1234)).value.getAppId());
		// Key 1234 is already stored under record 1334, so another record with that key is refused
		// in a unique tree.
		assertSame(CommitResult.Duplicate, tree.add(ref(5, 1234)));
		assertFalse(tree.find(ref(-1, 3000)).present);
	}

	@Test
	public void removalReturnsTheEntryAndEmptiesTheTree() {
		PageTree<RecordRef> tree = tree(new RecordCodec(new Class<?>[] { Integer.class }, true));
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 0; i < 1500; i++) {
			values.add(i);
			tree.add(ref(100 + i, i));
		}
		Collections.shuffle(values, new Random(3));
		for (int v : values.subList(0, 1000)) {
			assertEquals(100L + v, tree.remove(ref(-1, v)).value.getAppId());
			// A second removal of the same key finds nothing.
			assertFalse(tree.remove(ref(-1, v)).present);
		}
		List<Object> left = new ArrayList<Object>(values.subList(1000, 1500));
		left.sort(null);
		assertEquals(left, keys(tree.scan(false)));
		for (int v : values.subList(1000, 1500)) {
			tree.remove(ref(-1, v));
		}
		assertEquals(List.of(), keys(tree.scan(false)));
		// An emptied tree still accepts new entries.
		assertSame(CommitResult.OK, tree.add(ref(1, 1)));
		assertEquals(List.of(1), keys(tree.scan(false)));
	}

	@Test
	public void anIndexThatIsNotUniqueKeepsEqualKeysOfDifferentRecords() {
		RecordCodec codec = new RecordCodec(new Class<?>[] { String.class, Long.class }, false);
		PageTree<RecordRef> tree = tree(codec);
		Object[] key = { "a", 1L };
		assertSame(CommitResult.OK, tree.add(ref(200, key)));
		// Same key under another record is allowed because the codec was built non-unique.
		assertSame(CommitResult.OK, tree.add(ref(100, key)));
		// Same key and same record repeats an entry and is refused.
		assertSame(CommitResult.Duplicate, tree.add(ref(100, key)));
		List<Long> records = new ArrayList<Long>();
		for (RecordRef r : CursorIterable.wrap(tree.scan(false))) {
			records.add(r.getAppId());
		}
		// Record 100 scans before 200 though it was added later, so the record breaks ties among
		// equal keys.
		assertEquals(List.of(100L, 200L), records);
		// keyOrder compares only the key, so two records sharing a key are equal under it.
		assertEquals(0, codec.keyOrder.compare(ref(1, key), ref(2, key)));
		assertEquals(12 + 68 + 9, codec.size());
		// A byte array key type is refused when the codec is built.
		assertThrows(RuntimeException.class, () -> new RecordCodec(new Class<?>[] { byte[].class }, true));
	}

	@Test
	public void theConverterTakesKeysFromRecordsOrAsGiven() {
		Converter one = new Converter(new String[] { "id" }, new Class<?>[] { Long.class });
		// The id field is picked from the map and its Integer 5 is converted to Long 5.
		assertEquals(5L, one.convert(DB.map("id", 5, "x", "y")));
		assertEquals(5L, one.convert(5));
		assertEquals(5L, one.convert(new Object[] { 5 }));
		// A map without the field yields FNoneObject.Value rather than null.
		assertSame(FNoneObject.Value, one.convert(DB.map("x", "y")));
		Converter two = new Converter(new String[] { "a", "b" }, new Class<?>[] { String.class, Integer.class });
		Object[] given = { "k", 2L };
		assertArrayEquals(new Object[] { "k", 2 }, (Object[]) two.convert(given));
		// The result is a new array: the given one still holds 2L.
		assertEquals(2L, given[1]);
		assertArrayEquals(new Object[] { "k", 2 }, (Object[]) two.convert(DB.map("a", "k", "b", 2)));
	}
}
