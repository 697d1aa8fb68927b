/*
 * Exercises each job of the public database API: declaring tables from classes and maps, memory
 * and file databases, insert, read, update, replace and delete, queries, commit outcomes, id
 * counters, the update-increment index, the file channel, encoded request batches and the helpers.
 * Most tests declare the schema with personDB and write through a DB.AutoBox, whose writes are
 * visible at once and throw CommitExpection when they fail. Cubes from box.cube() are used where a
 * CommitResult is to be checked or a change dropped by closing without a commit.
 */
package zalsaTix.LocalServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zalsaTix.LocalServer.E.CommitExpection;
import zalsaTix.bytecodes.BufferStream;
import zalsaTix.bytecodes.Buffers;
import zalsaTix.bytecodes.KeyCodec;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * One test for each job of the public API.
 */
public class JobsTest {

	/**
	 * Record type of table P. personDB keys it on id and gives name a unique index. age is a long,
	 * so reads return it as a Long.
	 */
	public static class Person {
		public int id;
		public String name;
		public long age;

		public Person() {
		}

		Person(int id, String name, long age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}
	}

	/**
	 * Passing null starts an empty database in memory, and passing bytes opens the database they
	 * hold. Either way P is declared keyed on id with a unique name index.
	 */
	static DB personDB(byte[] data) {
		DB db = new DB(data);
		db.ensureTable(Person.class, "P", "id");
		db.ensureIndex(Person.class, "P", true, "name");
		return db;
	}

	/**
	 * Collects one field from each row in the order the rows are returned, so tests can compare
	 * query order as a list.
	 */
	static List<Object> values(Iterable<Local> rows, String field) {
		List<Object> r = new ArrayList<>();
		for (Local l : rows) {
			r.add(l.get(field));
		}
		return r;
	}

	@Test
	public void memoryDatabaseReopensFromItsBuffer() {
		DB db = personDB(null);
		db.open().insert("P", new Person(1, "ann", 30));
		byte[] buf = db.GetBuffer();
		byte[] copy = buf.clone();
		db.close();

		DB again = personDB(buf);
		assertEquals("ann", again.open().selectKey("P", 1).get("name"));
		again.open().insert("P", new Person(2, "bob", 40));
		assertArrayEquals(copy, buf);
		again.close();

		// again.GetBuffer holds both rows, so a database read from a stream of those bytes counts
		// 2.
		DB fromStream = new DB(new ByteArrayInputStream(again.GetBuffer()));
		fromStream.ensureTable(Person.class, "P", "id");
		fromStream.ensureIndex(Person.class, "P", true, "name");
		assertEquals(2L, fromStream.open().selectCount("from P"));
	}

	@Test
	public void fileDatabaseSurvivesCloseAndItsFilesAreDeleted(@TempDir Path dir) {
		DB db = new DB(7, dir.toString());
		db.ensureTable(Person.class, "P", "id");
		db.open().insert("P", new Person(1, "ann", 30));
		assertFalse(db.isClosed());
		db.close();
		assertTrue(db.isClosed());

		// DB.root and the same number 7 lead the second DB to the files written by the first.
		DB.root(dir.toString());
		DB again = new DB(7);
		again.ensureTable(Person.class, "P", "id");
		assertEquals("ann", again.open().selectKey("P", 1).get("name"));
		again.close();

		assertTrue(dir.toFile().list().length > 0);
		// Deleting the files of database 7 must empty the directory that held them.
		assertTrue(BoxSystem.DBDebug.DeleteDBFiles(7));
		assertArrayEquals(new String[0], dir.toFile().list());
	}

	@Test
	public void tablesAreDeclaredFromClassesAndMaps() {
		DB db = new DB((byte[]) null);
		// P is keyed on id and name together, so its reads below pass both parts, and a key with
		// the wrong name finds nothing.
		db.ensureTable(Person.class, "P", "id", "name");
		db.ensureTable("M", DB.map("code", "", "qty", 0));
		db.ensureTable("K", DB.map("code", "", "qty", 0), "code");
		// A second declaration of a table name is refused even when the key differs.
		assertThrows(RuntimeException.class, () -> db.ensureTable(Person.class, "P", "id"));
		DB.AutoBox box = db.open();
		box.insert("P", new Person(1, "ann", 30));
		box.insert("M", DB.map("code", "a", "qty", 5));
		box.insert("K", DB.map("code", "b", "qty", 6));
		assertEquals(30L, box.selectKey("P", 1, "ann").get("age"));
		assertNull(box.selectKey("P", 1, "bob"));
		// M was declared without key names, yet it is read here by its two fields in declaration
		// order.
		assertEquals("a", box.selectKey("M", "a", 5).get("code"));
		assertEquals(6, box.selectKey("K", "b").get("qty"));
	}

	@Test
	public void uniqueIndexRefusesAnEqualValueAndOtherIndexesKeepBoth() {
		DB db = personDB(null);
		db.ensureIndex(Person.class, "P", "age");
		DB.AutoBox box = db.open();
		box.insert("P", new Person(1, "ann", 30));
		box.insert("P", new Person(2, "bob", 30));
		Box cube = box.cube();
		cube.bind("P").insert(new Person(3, "ann", 40));
		// Id 3 is new but the name ann is taken, so the unique name index refuses the commit. The
		// non-unique age index had already kept rows 1 and 2, both aged 30.
		assertSame(CommitResult.Duplicate, cube.commit());
		cube.close();
		assertEquals(Arrays.asList(1, 2), values(box.select("from P where age == ?", 30L), "id"));
	}

	@Test
	public void insertStoresBeansMapsAndLocals() {
		DB db = new DB((byte[]) null);
		db.ensureTable("T", DB.map("id", 0, "v", ""), "id");
		DB.AutoBox box = db.open();
		Local local = new Local();
		local.put("id", 3);
		local.put("v", "local");
		// A single insert call stores several records, and the results of select follow their
		// insertion order: map, map2, local, bound.
		assertTrue(box.insert("T", DB.map("id", 1, "v", "map"), DB.map("id", 2, "v", "map2")));
		assertTrue(box.insert("T", local));
		Box cube = box.cube();
		assertTrue(cube.bind("T").insert(DB.map("id", 4, "v", "bound")));
		cube.commit().Assert();
		cube.close();
		assertEquals(Arrays.asList("map", "map2", "local", "bound"), values(box.select("from T"), "v"));
		// An AutoBox write that fails to commit throws, here because id 1 is already stored.
		assertThrows(CommitExpection.class, () -> box.insert("T", DB.map("id", 1, "v", "again")));
	}

	public static class WithInt { public int id; public String v; }
	public static class WithLong { public long id; public String v; }
	public static class WithInteger { public Integer id; public String v; }
	public static class WithBoxedLong { public Long id; public String v; }
	public static class WithString { public String id; public String v; }
	public static class WithDouble { public double id; public String v; }

	@Test
	public void insertedRecordsTakeIdsFromCounters() throws Exception {
		DB db = new DB((byte[]) null);
		Class<?>[] types = { WithInt.class, WithLong.class, WithInteger.class, WithBoxedLong.class, WithString.class,
				WithDouble.class };
		for (int i = 0; i < types.length; i++) {
			// The second argument of ensureParameters chooses the counter that feeds the table's
			// ids. The asserts below trace this: after two inserts into T0, newIntId(1, 1) gives
			// 3. After two inserts into T2, newId(3, 11) gives 2 + 11 = 13. L's first insert, on
			// counter 10, gets id 1.
			db.ensureTable(types[i], "T" + i, "id").ensureParameters("T" + i, i + 1);
		}
		db.ensureTable("L", DB.map("id", 0L, "v", ""), "id").ensureParameters("L", 10);
		DB.AutoBox box = db.open();
		for (int i = 0; i < types.length; i++) {
			// Both instances leave id at its default, so the counter assigns ids 1 and 2 whatever
			// the id field's type.
			box.insert("T" + i, types[i].getDeclaredConstructor().newInstance(),
					types[i].getDeclaredConstructor().newInstance());
			assertEquals(2L, box.selectCount("from T" + i));
			assertNotNull(box.selectKey("T" + i, 2), types[i].getName());
		}
		box.insert("L", DB.map("v", "x"));
		assertEquals(1L, box.selectKey("L", 1L).get("id"));
		assertEquals(3, box.newIntId(1, 1));
		assertEquals(13L, box.newId(3, 11));
		byte[] buf = db.GetBuffer();
		db.close();
		DB again = new DB(buf);
		// Counter 1 was left at 3 before close, so after a reopen from the buffer the next id is
		// 4. This shows the counters are stored.
		assertEquals(4, again.open().newIntId(1, 1));
	}

	@Test
	public void recordsAreReadByKey() {
		DB db = personDB(null);
		DB.AutoBox box = db.open();
		box.insert("P", new Person(1, "ann", 30));
		assertEquals("ann", box.selectKey("P", 1).get("name"));
		assertEquals("ann", box.selectKey("P", (Object) 1).get("name"));
		assertEquals(30, box.selectKey(Person.class, "P", 1).age);
		assertEquals(30, box.selectKey(Person.class, "P", (Object) 1).age);
		assertNull(box.selectKey("P", 2));
		Local read = box.selectKey("P", 1);
		// A Local returned by selectKey refuses changes, but its clone is a plain HashMap that
		// accepts them.
		assertThrows(RuntimeException.class, () -> read.put("name", "x"));
		assertEquals("x", putIn(read.clone()));
		try (Box cube = box.cube()) {
			assertEquals("ann", cube.bind("P", 1).select().get("name"));
			assertEquals("ann", cube.bind("P", 1).select(Person.class).name);
			assertEquals("ann", cube.bind("P", 1).select(true).get("name"));
			// Selecting as Object.class yields 1 here rather than a map of fields.
			assertEquals(1, (Object) cube.bind("P", 1).select(Object.class));
		}
	}

	private static Object putIn(HashMap<String, Object> map) {
		map.put("name", "x");
		return map.get("name");
	}

	@Test
	public void updateReplaceAndDeleteAreSeenByReadsAndIndexes() {
		DB db = personDB(null);
		DB.AutoBox box = db.open();
		box.insert("P", new Person(1, "ann", 30));
		assertTrue(box.update("P", 1, new Person(1, "amy", 31)));
		// update of a missing key returns false and stores nothing, while replace inserts id 3
		// first and then overwrites it.
		assertFalse(box.update("P", 9, new Person(9, "x", 1)));
		assertEquals("amy", box.selectKey("P", 1).get("name"));
		assertTrue(box.insert("P", new Person(2, "ann", 20)));
		assertTrue(box.replace("P", new Person(3, "cid", 50)));
		assertTrue(box.replace("P", new Person(3, "cyd", 51)));
		assertEquals(51L, box.selectKey("P", 3).get("age"));
		assertTrue(box.delete("P", 2));
		// A second delete of the same key returns false.
		assertFalse(box.delete("P", 2));
		try (Box cube = box.cube()) {
			// ann became free when row 2 was deleted, so row 3 may take that name within the cube.
			assertTrue(cube.bind("P", 3).update(new Person(3, "ann", 52)));
			assertTrue(cube.bind("P", 1).delete());
			cube.commit().Assert();
		}
		assertEquals(Arrays.asList(3), values(box.select("from P"), "id"));
		assertTrue(box.insert("P", new Person(4, "amy", 1)));
		// amy's name was freed by deleting row 1, but ann is now held by row 3, so inserting id 5
		// with ann fails.
		assertThrows(CommitExpection.class, () -> box.insert("P", new Person(5, "ann", 1)));
	}

	@Test
	public void queriesFilterOrderAndCount() {
		DB db = personDB(null);
		DB.AutoBox box = db.open();
		for (int i = 1; i <= 6; i++) {
			// Gives ids 1 to 6 the names n6 to n1 and the ages 21, 22, 20, 21, 22, 20.
			box.insert("P", new Person(i, "n" + (7 - i), 20 + i % 3));
		}
		IFunction even = (depth, p) -> ((Integer) p[0]) % 2 == 0;
		// age == 20 matches ids 3 and 6, and age > 21 matches 2 and 5. Removing id 5 and keeping
		// only even ids through the function leaves 2 (age 22) and 6 (age 20), ordered by age
		// descending.
		String q = "from P where (age == ? | age > ?) & !(id == 5) & ?(id) order by age desc, name limit 3";
		// The arguments bind to the three ? marks in order. The Long 20L and the int 21 both
		// compare against the long age field.
		Iterable<Person> rows = box.select(Person.class, q, 20L, 21, even);
		List<Integer> ids = new ArrayList<>();
		for (Person p : rows) {
			ids.add(p.id);
		}
		assertEquals(Arrays.asList(2, 6), ids);
		assertEquals(2L, box.selectCount(q, 20L, 21, even));
		assertEquals(Arrays.asList(6, 5, 4), values(box.select("from P order by id desc limit ?", 3), "id"));
		// Rows 2 and 3 match. With limit 1, 5 the first row is skipped and up to five are taken,
		// which leaves only 3.
		assertEquals(Arrays.asList(3), values(box.select("from P where id != ? & id <= ? limit 1, 5", 1, 3), "id"));
		assertEquals(6L, box.selectCount("from P where id >= 1 & id < 7"));
		RuntimeException e = assertThrows(RuntimeException.class, () -> box.select("from Nope"));
		assertTrue(e.getMessage().contains("Nope"), e.getMessage());
	}

	@Test
	public void boxesCommitOkConflictDuplicateOrNothing() {
		DB db = personDB(null);
		DB.AutoBox box = db.open();
		box.insert("P", new Person(1, "ann", 30));
		Box a = box.cube();
		Box b = box.cube();
		a.bind("P", 1).update(new Person(1, "ann", 31));
		b.bind("P", 1).update(new Person(1, "ann", 32));
		assertSame(CommitResult.OK, a.commit());
		// Both cubes changed row 1. The first commit wins, and the second gets Conflict, so the
		// stored age is a's 31.
		assertSame(CommitResult.Conflict, b.commit());
		a.close();
		b.close();
		assertEquals(31L, box.selectKey("P", 1).get("age"));

		Box c = box.cube();
		c.bind("P").insert(new Person(1, "other", 1));
		CommitResult r = c.commit();
		assertSame(CommitResult.Duplicate, r);
		// Assert on a non-OK result throws CommitExpection.
		assertThrows(CommitExpection.class, r::Assert);
		c.close();

		Box d = box.cube();
		d.bind("P").insert(new Person(2, "bob", 1));
		// Closing a cube without a commit drops its insert.
		d.close();
		assertNull(box.selectKey("P", 2));
	}

	public static class Doc {
		public int id;
		public long version;
	}

	@Test
	public void updateIncrementFieldTakesRisingCommitSequence() {
		DB db = new DB((byte[]) null);
		db.ensureTable(Doc.class, "D", "id");
		// version is the last item, so each commit that writes a D record stamps it with the
		// commit sequence.
		db.ensureUpdateIncrementIndex(Doc.class, "D", "version");
		DB.AutoBox box = db.open();
		Doc d = new Doc();
		for (int i = 1; i <= 3; i++) {
			d.id = i;
			box.insert("D", d);
		}
		d.id = 1;
		box.update("D", d);
		List<Object> ids = values(box.select("from D order by version"), "id");
		// Records 1 to 3 get rising versions when inserted. Updating 1 last gives it the highest,
		// so ordering by version yields 2, 3, 1.
		assertEquals(Arrays.asList(2, 3, 1), ids);
		assertTrue((Long) box.selectKey("D", 1).get("version") > (Long) box.selectKey("D", 3).get("version"));
		// Each commit has its own sequence value, so an equality query on one record's version
		// finds exactly that record.
		assertEquals(1L, box.selectCount("from D where version == ?", box.selectKey("D", 2).get("version")));
	}

	@Test
	public void fileChannelStoresReadsReplacesPatchesAndDeletes() {
		DB db = new DB((byte[]) null);
		DB.AutoBox box = db.open();
		UUID id;
		try (Box cube = box.cube()) {
			id = cube.fileChannel().insert(new byte[] { 1, 2, 3 });
			cube.commit().Assert();
		}
		try (Box cube = box.cube()) {
			FileChannel fc = cube.fileChannel();
			assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(fc.select(id, byte[].class), 3));
			byte[] big = new byte[300];
			big[299] = 9;
			// update and updatePart may return a different id when the value moves, so each
			// returned id replaces the old one.
			id = fc.update(id, big);
			// Patches offsets 0 and 298 of the 300-byte value, and the read below shows byte 299
			// keeping its 9.
			id = fc.updatePart(id, new FileChannel.AddressBlock(0, new byte[] { 7 }), new FileChannel.AddressBlock(298, new byte[] { 8 }));
			cube.commit().Assert();
		}
		try (Box cube = box.cube()) {
			byte[] read = cube.fileChannel().select(id, byte[].class);
			assertEquals(7, read[0]);
			assertEquals(8, read[298]);
			assertEquals(9, read[299]);
			// The file channel also stores objects, which are read back as the requested class.
			UUID bean = cube.fileChannel().insert(new Person(1, "ann", 30));
			assertEquals("ann", cube.fileChannel().select(bean, Person.class).name);
			cube.fileChannel().delete(id);
			cube.commit().Assert();
		}
	}

	@Test
	public void executeRunsABatchOfEncodedRequests() {
		DB db = personDB(null);
		DB.AutoBox box = db.open();
		BufferStream in = Buffers.newDynamicBuffer();
		// Each request is written as an action type, three KeyCodec values and an int. The values
		// here are table, nothing and the record for Insert, then table, key and result type for
		// SelectByKey, query, arguments and result type for Select, and three nulls for Commit.
		in.putActionType(ActionType.Insert);
		KeyCodec.write(in, "P");
		KeyCodec.write(in, null);
		KeyCodec.write(in, DB.map("id", 1, "name", "ann", "age", 30L));
		in.putInt(-1);
		in.putActionType(ActionType.SelectByKey);
		KeyCodec.write(in, "P");
		KeyCodec.write(in, 1);
		KeyCodec.write(in, Local.class);
		in.putInt(0);
		in.putActionType(ActionType.Select);
		KeyCodec.write(in, "from P where age > ?");
		KeyCodec.write(in, new Object[] { 10L });
		KeyCodec.write(in, Local.class);
		in.putInt(-1);
		in.putActionType(ActionType.Commit);
		KeyCodec.write(in, null);
		KeyCodec.write(in, null);
		KeyCodec.write(in, null);
		in.putInt(-1);
		Object[] out = ByteTool.ArrayConvert(box.execute(Arrays.copyOf(in.toArray(), in.getLimit()), false));
		// out holds one result per request in order: the insert's true, the selected map, the
		// query's array of one row, and the commit result as a byte.
		assertEquals(true, out[0]);
		assertEquals("ann", ((HashMap<?, ?>) out[1]).get("name"));
		assertEquals(1, ((Object[]) out[2]).length);
		assertSame(CommitResult.OK, CommitResult.From((Byte) out[3]));
		assertEquals(30L, box.selectKey("P", 1).get("age"));
	}

	@Test
	public void helpersDoWhatTheirCodeSays() {
		// omap keeps insertion order, so b comes before a.
		assertEquals(Arrays.asList("b", "a"), new ArrayList<>(DB.omap("b", 1, "a", 2).keySet()));
		assertEquals(2, DB.map(DB.map("x", 2)).get("x"));
		assertArrayEquals(new Object[] { 1, 2 }, DB.array(new Object[] { 1 }, 2));
		assertArrayEquals(new Object[] { 1, 2 }, DB.array(Arrays.asList(1, 2)));
		Person p = ByteTool.ObjectConvert(Person.class, ByteTool.ObjectConvert(new Person(1, "ann", 30)));
		assertEquals("ann", p.name);
		// Reading a missing key gives the FNoneObject.Value marker rather than null.
		assertSame(FNoneObject.Value, ByteTool.BGetValue(new HashMap<>(), "x"));
		assertSame(CommitResult.Duplicate, CommitResult.From((byte) 3));
		// Only one argument is given, so {1} is left in the text unchanged.
		assertEquals("1-{1}", BoxSystem.performance.MessageFormat("{0}-{1}", 1));
		DB db = personDB(null);
		assertEquals(1024 * 64, db.minConfig().FileIncSize);
		// StringComparison is static and shared, so it is set only inside try and put back to null
		// in finally. Otherwise later tests would order strings with it.
		GlobalDatabaseConfig.StringComparison = String.CASE_INSENSITIVE_ORDER;
		try {
			DB.AutoBox box = db.open();
			box.insert("P", new Person(1, "b", 1), new Person(2, "A", 1), new Person(3, "c", 1));
			assertEquals(Arrays.asList("A", "b", "c"), values(box.select("from P order by name"), "name"));
		} finally {
			GlobalDatabaseConfig.StringComparison = null;
		}
	}
}
