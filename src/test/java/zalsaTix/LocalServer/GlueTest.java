/*
 * Tests behaviour that crosses layers: encoded requests whose action types execute refuses, page
 * values that grow past their page, a patch that must survive a reopen, and indexes declared on a
 * database reopened from stored bytes. Schemas come from JobsTest.personDB.
 */
package zalsaTix.LocalServer;

import org.junit.jupiter.api.Test;
import zalsaTix.bytecodes.BufferStream;
import zalsaTix.bytecodes.Buffers;
import zalsaTix.bytecodes.KeyCodec;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static zalsaTix.LocalServer.JobsTest.Person;
import static zalsaTix.LocalServer.JobsTest.personDB;

public class GlueTest {

	@Test
	public void actionsThatNothingBuildsAreRefused() {
		DB.AutoBox box = personDB(null).open();
		for (ActionType type : new ActionType[] { ActionType.Cube, ActionType.Dispose, ActionType.Seeds,
				ActionType.UpdateNoIndex }) {
			BufferStream in = Buffers.newDynamicBuffer();
			in.putActionType(type);
			KeyCodec.write(in, null);
			KeyCodec.write(in, null);
			KeyCodec.write(in, null);
			in.putInt(-1);
			byte[] request = Arrays.copyOf(in.toArray(), in.getLimit());
			RuntimeException e = assertThrows(RuntimeException.class, () -> box.execute(request));
			// The refusal must name the action type, so each of the four types is checked
			// separately.
			assertTrue(e.getMessage().contains(type.toString()), e.getMessage());
		}
	}

	@Test
	public void aPageValueThatOutgrowsItsPageMovesAndTheOldAddressIsFreed() {
		DB db = new DB((byte[]) null);
		try (Box box = db.open().cube()) {
			FileChannel fc = box.fileChannel();
			UUID small = fc.insert(new byte[10]);
			// A 60-byte value still fits the page that held 10 bytes, so its id stays the same,
			// while 100 bytes does not fit and gets a new id.
			assertEquals(small, fc.update(small, new byte[60]));
			UUID moved = fc.update(small, new byte[100]);
			assertNotEquals(small, moved);
			assertEquals(128, moved.getLeastSignificantBits());
			assertEquals(100, fc.select(moved, byte[].class).length);
			box.commit().Assert();
		}
		// The later 64-byte insert must leave the buffer length unchanged, which holds only if the
		// address freed by the move is reused.
		int size = db.GetBuffer().length;
		try (Box box = db.open().cube()) {
			box.fileChannel().insert(new byte[64]);
			box.commit().Assert();
		}
		assertEquals(size, db.GetBuffer().length);
	}

	@Test
	public void aValuePatchedInTheBoxThatStoredItIsWholeAfterReopen() {
		DB db = new DB((byte[]) null);
		UUID id;
		try (Box box = db.open().cube()) {
			id = box.fileChannel().insert(new byte[] { 1, 2, 3 });
			// The patch is made in the same box that inserted the value, and the reopened read
			// must show both the patched byte and the untouched ones.
			id = box.fileChannel().updatePart(id, new FileChannel.AddressBlock(0, new byte[] { 7 }));
			box.commit().Assert();
		}
		try (Box box = new DB(db.GetBuffer()).open().cube()) {
			assertArrayEquals(new byte[] { 7, 2, 3 }, Arrays.copyOf(box.fileChannel().select(id, byte[].class), 3));
		}
	}

	@Test
	public void anIndexDeclaredOnReopenTakesTheStoredRecords() {
		DB db = personDB(null);
		db.open().insert("P", new Person(1, "ann", 30), new Person(2, "bob", 30));
		byte[] stored = db.GetBuffer();

		// Reopening with the same declarations changes nothing in the catalogue, so the buffer
		// must stay byte for byte the same.
		DB same = personDB(stored);
		same.open();
		assertArrayEquals(stored, same.GetBuffer());

		// The new age index must pick up both stored rows: after row 1 is deleted, exactly one
		// age-30 row is left to count.
		DB ages = personDB(stored);
		ages.ensureIndex(Person.class, "P", "age");
		ages.open().delete("P", 1);
		assertEquals(1L, ages.open().selectCount("from P where age == 30"));

		// Both stored rows have age 30, so a unique age index cannot take them. open fails with a
		// message naming the field and leaves the database closed.
		DB unique = personDB(stored);
		unique.ensureIndex(Person.class, "P", true, "age");
		RuntimeException e = assertThrows(RuntimeException.class, unique::open);
		assertTrue(e.getMessage().contains("age"), e.getMessage());
		assertTrue(unique.isClosed());
	}
}
