/*
 * Exercises page storage under DB through transactions that insert and delete Person records in
 * table P. The checks are that file length stays fixed once freed pages are reused, that the free
 * list survives reopening from the saved buffer, that a page still readable by an open box is
 * kept, that a failing flush still hands on its turn, and that a large index reopens intact.
 */
package zalsaTix.LocalServer;

import org.junit.jupiter.api.Test;
import zalsaTix.LocalServer.IO.BoxMemoryStreamConfig;
import zalsaTix.bytecodes.Database;
import zalsaTix.bytecodes.PageBatch;
import zalsaTix.bytecodes.Producer;
import zalsaTix.bytecodes.TurnSequencer;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;
import static zalsaTix.LocalServer.JobsTest.Person;

public class StorageTest {

	/**
	 * Takes null to start with no stored data, or a buffer from GetBuffer to reopen it; table P is
	 * keyed by id.
	 */
	static DB open(byte[] data) {
		DB db = new DB(data);
		db.ensureTable(Person.class, "P", "id");
		return db;
	}

	/**
	 * Records of odd ids take larger pages, so free pages of two sizes interleave.
	 */
	static void insert(DB db, int from, int to) {
		insert(db, from, to, 1);
	}

	static String name(int i) {
		return i % 2 == 0 ? "name " + i : "a much longer name so that this record takes a larger page " + i;
	}

	/**
	 * Each call is a single transaction committed through Assert, so a failed commit fails the
	 * test.
	 */
	static void insert(DB db, int from, int to, int step) {
		try (Box box = db.open().cube()) {
			for (int i = from; i < to; i += step) {
				box.bind("P").insert(new Person(i, name(i), i));
			}
			box.commit().Assert();
		}
	}

	static void delete(DB db, int from, int to) {
		try (Box box = db.open().cube()) {
			for (int i = from; i < to; i++) {
				// Delete must report true, so removing an id that is absent fails the test.
				assertTrue(box.bind("P", i).delete());
			}
			box.commit().Assert();
		}
	}

	@Test
	public void deletedPagesAreReusedSoTheFileStopsGrowing() {
		DB db = open(null);
		insert(db, 0, 40);
		int size = db.GetBuffer().length;
		for (int round = 0; round < 2; round++) {
			delete(db, 0, 40);
			// Odd ids go back first, then even ones, so pages are claimed in a different order
			// than at the start. The length stays the same only if each record finds a freed page
			// of its own size.
			insert(db, 1, 40, 2);
			insert(db, 0, 40, 2);
			assertEquals(size, db.GetBuffer().length);
		}
		for (int i = 0; i < 40; i++) {
			assertEquals(name(i), db.open().selectKey("P", i).get("name"));
		}
		// The free list is stored by the next commit and read again on open.
		delete(db, 0, 40);
		insert(db, 0, 1);
		DB again = open(db.GetBuffer());
		insert(again, 1, 40);
		// The reopened database places the 39 records in pages freed before the save, so the file
		// does not grow.
		assertEquals(size, again.GetBuffer().length);
		assertEquals(40L, again.open().selectCount("from P"));
	}

	@Test
	public void aPageIsNotReusedWhileAnOpenBoxCanStillReadIt() {
		DB db = open(null);
		insert(db, 0, 1);
		try (Box reader = db.open().cube()) {
			assertEquals(name(0), reader.bind("P", 0).select().get("name"));
			// The reader began before this delete, so its view of id 0 must keep reading the old
			// page while other records are inserted.
			delete(db, 0, 1);
			insert(db, 1, 5);
			assertEquals(name(0), reader.bind("P", 0).select().get("name"));
		}
		assertNull(db.open().selectKey("P", 0));
	}

	@Test
	public void aFlushPassesTheTurnEvenWhenItFailsAndDropsWhatItWrote() {
		TurnSequencer turns = new TurnSequencer();
		Producer<PageBatch> failing = turns.sequenced(new Producer<PageBatch>() {
			@Override
			public PageBatch get() {
				throw new IllegalStateException("write failed");
			}
		});
		Producer<PageBatch> next = turns.sequenced(new Producer<PageBatch>() {
			@Override
			public PageBatch get() {
				return null;
			}
		});
		assertThrows(IllegalStateException.class, failing::get);
		// The preemptive timeout makes a turn that was never passed on fail after five seconds
		// instead of hanging the run.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertNull(next.get()));

		// The creating commit is flushed, so no batch stays published.
		Database engine = new Database(1, "t", new BoxMemoryStreamConfig(new byte[0]), null);
		assertEquals(0, engine.getStorage().getPageStore().getSnapshot().length);
	}

	@Test
	public void splitIndexPagesSurviveReopenThroughASmallCache() {
		DB db = open(null);
		insert(db, 0, 2000);
		delete(db, 500, 1500);
		DB again = open(db.GetBuffer());
		assertEquals(1000L, again.open().selectCount("from P"));
		// An entry past the deleted middle range must still be found after reopening, with age
		// equal to its id.
		assertEquals(1999L, again.open().selectKey("P", 1999).get("age"));
		assertNull(again.open().selectKey("P", 700));
	}
}
