/*
 * Checks binary encoding in ByteTool, KeyCodec, Codecs and BufferStream. Beans, maps, Local
 * objects and nested arrays must read back equal, and null values must survive through their
 * flags. Unknown classes come back as maps or fail, buffers grow or stop at a fixed end, and a
 * RecordKey reports where a long field sits in the written bytes.
 */
package zalsaTix.bytecodes;

import org.junit.jupiter.api.Test;
import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.NotColumn;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

public class SerializationTest {

	public static class AllTypes {
		public boolean z = true;
		public byte b = 1;
		public char c = 'c';
		public short s = 2;
		public int i = 3;
		public long l = 4;
		public float f = 5.5f;
		public double d = 6.5;
		public Integer boxed = 7;
		public Long boxedNull = null;
		public BigDecimal dec = new BigDecimal("12.34");
		public BigInteger big = new BigInteger("123456789012345678901234567890");
		public UUID uuid = new UUID(1, 2);
		public Date date = new Date(1000);
		public String text = "text";
		public byte[] bytes = { 1, 2 };
		public Object[] array = { 1, "a", null };
		public HashMap<String, Object> nested = new HashMap<String, Object>(DB_map("k", 1));
		/**
		 * Set to "changed" before writing, yet read back as "kept out": the value is not stored,
		 * so the object that is read keeps its initializer.
		 */
		@NotColumn
		public String skipped = "kept out";
		/**
		 * Stored under the property name Hidden, taken from the accessor pair, as the map read
		 * below shows.
		 */
		private String hidden = "h";

		public String getHidden() {
			return hidden;
		}

		public void setHidden(String hidden) {
			this.hidden = hidden;
		}
	}

	/**
	 * Builds the one-entry map that seeds the nested field.
	 */
	static HashMap<String, Object> DB_map(String k, Object v) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put(k, v);
		return m;
	}

	@Test
	public void beansMapsAndLocalsRoundTrip() {
		AllTypes in = new AllTypes();
		in.skipped = "changed";
		in.setHidden("set");
		byte[] bytes = ByteTool.ObjectConvert(in);
		AllTypes out = ByteTool.ObjectConvert(AllTypes.class, bytes);
		assertEquals(in.z, out.z);
		assertEquals(in.b, out.b);
		assertEquals(in.c, out.c);
		assertEquals(in.s, out.s);
		assertEquals(in.i, out.i);
		assertEquals(in.l, out.l);
		assertEquals(in.f, out.f);
		assertEquals(in.d, out.d);
		assertEquals(in.boxed, out.boxed);
		assertNull(out.boxedNull);
		assertEquals(in.dec, out.dec);
		assertEquals(in.big, out.big);
		assertEquals(in.uuid, out.uuid);
		assertEquals(in.date, out.date);
		assertEquals(in.text, out.text);
		assertArrayEquals(in.bytes, out.bytes);
		assertArrayEquals(in.array, out.array);
		assertEquals(in.nested, out.nested);
		assertEquals("set", out.getHidden());
		assertEquals("kept out", out.skipped);

		// Reading the same bytes as a HashMap exposes the stored names, so the absence of skipped
		// and the Hidden key can be checked directly.
		HashMap<String, Object> map = ByteTool.ObjectConvert(HashMap.class, bytes);
		assertFalse(map.containsKey("skipped"));
		assertEquals("set", map.get("Hidden"));
		// Re-encodes the map and reads it as Local, which must keep the same keys and the same
		// byte array contents.
		Local local = ByteTool.ObjectConvert(Local.class, ByteTool.ObjectConvert(map));
		assertEquals(map.keySet(), local.keySet());
		assertArrayEquals((byte[]) map.get("bytes"), (byte[]) local.get("bytes"));

		Object[] array = { 1, 2L, "x", new Object[] { null, 3.5 } };
		// Object arrays nest, null entries included, and must be deep-equal after a round trip.
		assertTrue(Arrays.deepEquals(array, ByteTool.ArrayConvert(ByteTool.ArrayConvert(array))));
	}

	@Test
	public void nullFlagsReadBackNull() {
		HashMap<String, Object> in = new HashMap<String, Object>();
		in.put("s", null);
		in.put("n", (Integer) null);
		Object[] nulls = { null, (String) null };
		BufferStream bs = Buffers.newDynamicBuffer();
		// All four values share one buffer and are read back in the order they were written.
		KeyCodec.write(bs, in);
		KeyCodec.write(bs, nulls);
		KeyCodec.BOXED_INT.getSerializer().write(bs, null);
		KeyCodec.UUID_TYPE.getSerializer().write(bs, null);
		BufferStream back = new BufferStream(bs.toArray());
		assertEquals(in, KeyCodec.read(back));
		assertArrayEquals(nulls, (Object[]) KeyCodec.read(back));
		assertNull(KeyCodec.BOXED_INT.getSerializer().read(back));
		assertNull(KeyCodec.UUID_TYPE.getSerializer().read(back));
		// Ending exactly at the write limit shows that each read consumed just the bytes its write
		// produced, nulls included.
		assertEquals(bs.getLimit(), back.getPosition());
		// The fixed widths hold the flag and the payload.
		assertEquals(5, KeyCodec.BOXED_INT.size);
		// That is one flag byte plus four bytes of int, and one flag byte plus sixteen bytes of
		// UUID.
		assertEquals(17, KeyCodec.UUID_TYPE.size);
	}

	public static class Point {
		public int x;
		public int y;
	}

	@Test
	public void anUnregisteredClassIsWrittenByItsPropertiesAndReadAsAMap() {
		Point p = new Point();
		p.x = 1;
		p.y = 2;
		// Point has no codec of its own, so forClass falls back to OBJECT, which writes public
		// fields by name and reads them back as a HashMap.
		assertSame(KeyCodec.OBJECT, KeyCodec.forClass(Point.class));
		BufferStream bs = Buffers.newDynamicBuffer();
		KeyCodec.write(bs, p);
		Object back = KeyCodec.read(new BufferStream(bs.toArray()));
		assertEquals(HashMap.class, back.getClass());
		assertEquals(2, ((HashMap<?, ?>) back).get("y"));

		// A list or a primitive array has no record form and is refused, not written empty.
		assertThrows(IllegalStateException.class, () -> KeyCodec.write(Buffers.newDynamicBuffer(), new ArrayList<Object>(Arrays.asList(1, 2))));
		// Both are refused with IllegalStateException instead of being written as an empty record.
		assertThrows(IllegalStateException.class, () -> KeyCodec.write(Buffers.newDynamicBuffer(), new int[] { 1 }));

		// A stored class that is no longer there fails instead of reading as another class.
		BufferStream cls = Buffers.newDynamicBuffer();
		// The kind tag and a class name are written by hand, as a stored record would hold them.
		cls.putKind(KeyCodec.CLASS);
		cls.putString("zalsaTix.NoSuchClass");
		assertThrows(RuntimeException.class, () -> KeyCodec.read(new BufferStream(cls.toArray())));
	}

	@Test
	public void buffersKeepWrittenBytesAndAFixedOneFailsAtItsEnd() {
		BufferStream grows = new BufferStream(16);
		grows.putInt(1);
		grows.putInt(2);
		grows.putInt(3);
		grows.setPosition(0);
		// Moving back to 0 does not shrink what was written. Jumping to 20 and writing reaches
		// byte 24, past the initial 16, so the buffer must grow while keeping bytes 4 to 12.
		grows.setPosition(20);
		grows.putInt(4);
		BufferStream back = new BufferStream(grows.toArray());
		back.setPosition(4);
		assertEquals(2, back.getInt());
		assertEquals(3, back.getInt());

		BufferStream fixed = new BufferStream(new byte[8]);
		fixed.putInt(5);
		fixed.setPosition(8);
		// Position 8 is the end of the fixed array, so a four-byte write has no room and throws.
		assertThrows(RuntimeException.class, () -> fixed.putInt(9));
		fixed.setPosition(4);
		// Bytes 4 to 8 are still zero, so the failed write left nothing behind.
		assertEquals(0, fixed.getInt());
	}

	public static class Stamped {
		public String name = "a";
		public long version = 5;
	}

	@Test
	public void recordKeyPointsAtTheLongPayload() {
		RecordKey key = new RecordKey("version");
		BufferStream bs = Buffers.newDynamicBuffer();
		// Writing with the key fills key.index with the offset of the version long's payload in
		// the output.
		Codecs.<Stamped>forClass(Stamped.class).write(bs, new Stamped(), key);
		byte[] bytes = Arrays.copyOf(bs.toArray(), bs.getLimit());
		assertTrue(key.index > 0);
		// Overwriting eight bytes at that offset yields version 99 and leaves name intact, showing
		// that the offset is where the long's bytes begin.
		BufferStream.writeLongAt(99L, bytes, key.index);
		assertEquals(99L, ByteTool.ObjectConvert(Stamped.class, bytes).version);
		assertEquals("a", ByteTool.ObjectConvert(Stamped.class, bytes).name);

		RecordKey absent = new RecordKey("missing");
		Codecs.<Stamped>forClass(Stamped.class).write(Buffers.newDynamicBuffer(), new Stamped(), absent);
		// A field name the class lacks leaves the index at -1.
		assertEquals(-1, absent.index);

		byte[] raw = { 9, 8, 7 };
		// A byte array passes through as the same instance in both directions, with no copy.
		assertSame(raw, ByteTool.ObjectConvert(raw));
		assertSame(raw, ByteTool.ObjectConvert(byte[].class, raw));
	}
}
