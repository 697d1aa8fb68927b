/*
 * Registry of key codecs indexed by a one-byte code. Each codec pairs a Java class with a default
 * value, a byte size and a serializer. Each static codec field registers itself while the class
 * initializes, filling the code array and the class map in declaration order, and a reused code
 * fails. write picks a codec from the value's runtime class, writes its kind, then writes the
 * payload. read reads the kind back and dispatches to that codec's serializer. Boxed codecs reuse
 * the primitive serializers behind a one-byte null flag. Classes not registered fall back to
 * OBJECT.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.IFunction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

@SuppressWarnings({ "unchecked", "rawtypes" })
public final class KeyCodec {
	// Lookup by code. It has 64 slots, so every code must stay below 64. The highest code used is
	// 34.
	public static final KeyCodec[] registry = new KeyCodec[64];
	// Class-to-codec map that forClass reads. It is filled only for codecs with a non-null type.
	private static final CheckedMap<Class<?>, KeyCodec> classIndex = new CheckedMap<Class<?>, KeyCodec>(512);

	public final byte code;
	public final Class<?> type;
	public final Object defaultValue;
	public final int size;
	public final Serializer<?> serializer;

	private KeyCodec(byte byteId, Class<?> type, Object defaultValue, int fixedSize, Serializer<?> serial) {
		NullValue.init();
		// A second codec on the same byte code fails rather than overwriting the first.
		if (registry[byteId] != null) {
			Errors.fail();
		}
		this.code = byteId;
		this.type = type;
		this.defaultValue = defaultValue;
		this.size = fixedSize;
		this.serializer = serial;
		registry[byteId] = this;
		// NONE has a null type, so forClass can never return it.
		if (type != null) {
			classIndex.putNew(type, this);
		}
	}

	private static <T extends Comparable<T>> KeyCodec create(int id, Class<?> clazz, Object defaultValue, int fixedSize,
			Serializer<T> serial) {
		return new KeyCodec((byte) id, clazz, defaultValue, fixedSize, serial);
	}

	// Reads the inner codec from the registry, so the primitive must be declared above the boxed
	// field. For example, BOXED_INT wraps INT (size 4) to give size 5, the extra byte being the
	// null flag. An inner size below 1 fails.
	private static <T extends Comparable<T>> KeyCodec createBoxed(int id, int innerId, Class<T> clazz) {
		KeyCodec inner = registry[innerId];
		if (inner.size < 1)
			Errors.fail();

		final int nullableSize = inner.size + 1; /* +1 write null flag */
		Serializer<T> ns = new NullableSerializer<T>((Serializer<T>) inner.serializer);
		return create(id, clazz, null, nullableSize, ns);
	}

	// A null key maps to NULL_MARKER. Autoboxed primitives arrive as wrapper objects, so an int
	// key resolves to BOXED_INT, not INT.
	private static KeyCodec forValue(Object value) {
		if (value == null) {
			return NULL_MARKER;
		} else {
			return forClass(value.getClass());
		}
	}

	// The lookup needs an exact class match. A subclass of a registered type, such as a subclass
	// of HashMap, gets OBJECT.
	public static KeyCodec forClass(Class<?> type) {
		KeyCodec codec = classIndex.get(type);
		return codec != null ? codec : OBJECT;
	}

	// True for codes below 26: the primitives, boxed types, BigDecimal, BigInteger, UUID, Date and
	// String.
	public boolean isBelowBytes() {
		return code < BYTES.code;
	}

	public Serializer<Object> getSerializer() {
		return (Serializer<Object>) serializer;
	}

	public int getSize() {
		return size;
	}

	// The kind is written before the payload, which is the order read depends on. A null key
	// writes the NULL_MARKER kind followed by its flag.
	public static void write(ByteWriter writer, Object key) {
		KeyCodec kc = forValue(key);
		writer.putKind(kc);
		kc.getSerializer().write(writer, key);
	}

	public static Object read(PageReader reader) {
		KeyCodec kc = reader.getKind();
		return kc.getSerializer().read(reader);
	}

	public static final KeyCodec NONE = create(0, null, null, 0, null);

	// Codes 1–8 write the raw value with no null flag. Codes 11–18 reuse these serializers wrapped
	// with a flag.
	public static final KeyCodec BOOLEAN = create(1, boolean.class, false, FieldSizes.LEN_FLAG,
			new NullableFactory<Boolean>() {
				@Override
				public void write(ByteWriter writer, Boolean value) {
					writer.putBoolean(value);
				}

				@Override
				public Boolean read(PageReader reader) {
					return reader.getBoolean();
				}
			});

	public static final KeyCodec BYTE = create(2, byte.class, (byte) 0, FieldSizes.LEN_BYTE,
			new NullableFactory<Byte>() {
				@Override
				public void write(ByteWriter writer, Byte value) {
					writer.putByte(value);
				}

				@Override
				public Byte read(PageReader reader) {
					return reader.getByte();
				}
			});

	public static final KeyCodec CHAR = create(3, char.class, (char) 0, FieldSizes.LEN_SHORT,
			new NullableFactory<Character>() {
				@Override
				public void write(ByteWriter writer, Character value) {
					writer.putChar(value);
				}

				@Override
				public Character read(PageReader reader) {
					return reader.getChar();
				}
			});

	public static final KeyCodec SHORT = create(4, short.class, (short) 0, FieldSizes.LEN_SHORT,
			new NullableFactory<Short>() {
				@Override
				public void write(ByteWriter writer, Short value) {
					writer.putShort(value);
				}

				@Override
				public Short read(PageReader reader) {
					return reader.getShort();
				}
			});

	public static final KeyCodec INT = create(5, int.class, 0, FieldSizes.LEN_INT, new NullableFactory<Integer>() {
		@Override
		public void write(ByteWriter writer, Integer value) {
			writer.putInt(value);
		}

		@Override
		public Integer read(PageReader reader) {
			return reader.getInt();
		}
	});

	public static final KeyCodec LONG = create(6, long.class, (long) 0, FieldSizes.LEN_LONG,
			new NullableFactory<Long>() {
				@Override
				public void write(ByteWriter writer, Long value) {
					writer.putLong(value);
				}

				@Override
				public Long read(PageReader reader) {
					return reader.getLong();
				}
			});

	public static final KeyCodec FLOAT = create(7, float.class, (float) 0, FieldSizes.LEN_FLOAT,
			new NullableFactory<Float>() {

				@Override
				public void write(ByteWriter writer, Float value) {
					writer.putFloat(value);
				}

				@Override
				public Float read(PageReader reader) {
					return reader.getFloat();
				}
			});

	public static final KeyCodec DOUBLE = create(8, double.class, (double) 0, FieldSizes.LEN_DOUBLE,
			new NullableFactory<Double>() {
				@Override
				public void write(ByteWriter writer, Double value) {
					writer.putDouble(value);
				}

				@Override
				public Double read(PageReader reader) {
					return reader.getDouble();
				}
			});

	// Each boxed code is its primitive code plus 10.
	public static final KeyCodec BOXED_BOOLEAN = createBoxed(11, 1, Boolean.class);
	public static final KeyCodec BOXED_BYTE = createBoxed(12, 2, Byte.class);
	public static final KeyCodec BOXED_CHAR = createBoxed(13, 3, Character.class);
	public static final KeyCodec BOXED_SHORT = createBoxed(14, 4, Short.class);
	public static final KeyCodec BOXED_INT = createBoxed(15, 5, Integer.class);
	public static final KeyCodec BOXED_LONG = createBoxed(16, 6, Long.class);
	public static final KeyCodec BOXED_FLOAT = createBoxed(17, 7, Float.class);
	public static final KeyCodec BOXED_DOUBLE = createBoxed(18, 8, Double.class);

	// Variable size (-1), wrapped with createNullable, so a null flag comes before the payload.
	public static final KeyCodec BIG_DECIMAL = new KeyCodec((byte) 21, BigDecimal.class, null, -1,
			new NullableFactory<BigDecimal>() {
				@Override
				public void write(ByteWriter writer, BigDecimal value) {
					writer.putBigDecimal(value);
				}

				@Override
				public BigDecimal read(PageReader reader) {
					return reader.getBigDecimal();
				}
			}.createNullable());

	public static final KeyCodec BIG_INTEGER = new KeyCodec((byte) 22, BigInteger.class, null, -1,
			new NullableFactory<BigInteger>() {
				@Override
				public void write(ByteWriter writer, BigInteger value) {
					writer.putBigInteger(value);
				}

				@Override
				public BigInteger read(PageReader reader) {
					return reader.getBigInteger();
				}
			}.createNullable());

	// One flag byte plus 16 UUID bytes, giving 17.
	public static final KeyCodec UUID_TYPE = new KeyCodec((byte) 23, UUID.class, null, FieldSizes.LEN_BYTE + 16,
			new NullableFactory<UUID>() {
				@Override
				public void write(ByteWriter writer, UUID value) {
					writer.putUUID(value);
				}

				@Override
				public UUID read(PageReader reader) {
					return reader.getUUID();
				}
			}.createNullable());

	// One flag byte plus an 8-byte long, giving 9.
	public static final KeyCodec DATE = new KeyCodec((byte) 24, Date.class, null,
			FieldSizes.LEN_BYTE + FieldSizes.LEN_LONG, new NullableFactory<Date>() {
				@Override
				public void write(ByteWriter writer, Date value) {
					writer.putDate(value);
				}

				@Override
				public Date read(PageReader reader) {
					return reader.getDate();
				}
			}.createNullable());

	// Not wrapped with createNullable, so this codec writes no null flag of its own.
	public static final KeyCodec STRING = new KeyCodec((byte) 25, String.class, null, -1,
			new NullableFactory<String>() {
				@Override
				public void write(ByteWriter writer, String value) {
					writer.putString(value);
				}

				@Override
				public String read(PageReader reader) {
					return reader.getString();
				}
			});

	public static final KeyCodec BYTES = new KeyCodec((byte) 26, byte[].class, null, -1,
			new AbstractSerializer<byte[]>() {

				final byte[] empty = new byte[0];

				@Override
				public void write(ByteWriter writer, byte[] value) {
					// A length of -1 marks null. For example, {7, 9} writes the int 2 and then two
					// bytes, and an empty array writes only 0.
					int length = value == null ? -1 : value.length;
					writer.putInt(length);
					if (length > 0) {
						writer.putBytesRange(value, 0, value.length);
					}
				}

				@Override
				public byte[] read(PageReader reader) {
					int length = reader.getInt();
					if (length > 0) {
						return reader.getBytes(length);
					}
					// Every zero-length read returns the same shared empty array.
					if (length == 0) {
						return empty;
					}
					return null;
				}
			});

	public static final KeyCodec HASH_MAP = new KeyCodec((byte) 27, HashMap.class, null, -1,
			new MapSerializer<HashMap>(HashMap.class));

	public static final KeyCodec OBJECT = new KeyCodec((byte) 28, Object.class, null, 0,
			new AbstractSerializer<Object>() {
				@Override
				public void write(ByteWriter writer, Object value) {
					// Writing delegates to the serializer that Codecs picks for the runtime class,
					// with no extra tag of its own.
					Serializer ser = Codecs.forClass(value.getClass());
					ser.write(writer, value);
				}

				@Override
				public Object read(PageReader reader) {
					// Reading always decodes through the HASH_MAP serializer, whatever class was
					// written.
					return HASH_MAP.getSerializer().read(reader);
				}
			});

	public static final KeyCodec NONE_OBJECT = new KeyCodec((byte) 29, FNoneObject.class, null, FieldSizes.LEN_FLAG,
			new AbstractSerializer<FNoneObject>() {
				@Override
				public void write(ByteWriter writer, FNoneObject value) {
					// The flag is true for null. Reading true yields null, and false yields the
					// shared FNoneObject.Value.
					writer.putBooleanChain(value == null);
				}

				@Override
				public FNoneObject read(PageReader reader) {
					return reader.isTrue() ? null : FNoneObject.Value;
				}
			});

	public static final KeyCodec FUNCTION = new KeyCodec((byte) 30, IFunction.class, null, -1,
			new AbstractSerializer<IFunction>() {
				@Override
				public void write(ByteWriter writer, IFunction value) {
					// Functions have no encoding: both writing and reading fail.
					Errors.fail(); // cannot be written
				}

				@Override
				public IFunction read(PageReader reader) {
					return (IFunction) Errors.fail();
				}
			});

	public static final KeyCodec OBJECT_ARRAY = new KeyCodec((byte) 31, Object[].class, null, -1,
			new AbstractSerializer<Object[]>() {
				@Override
				public void write(ByteWriter writer, Object[] value) {
					// -1 marks a null array. Each element goes through KeyCodec.write with its own
					// kind tag, so arrays of mixed types round-trip.
					int length = value == null ? -1 : value.length;
					writer.putInt(length);
					if (length > 0) {
						for (int i = 0; i < length; i++) {
							KeyCodec.write(writer, (value[i]));
						}
					}
				}

				@Override
				public Object[] read(PageReader reader) {
					int length = reader.getInt();
					if (length < 0) {
						return null;
					}
					// Unlike BYTES, a zero length gives a new empty array rather than a shared
					// one.
					Object[] list = new Object[length];
					for (int i = 0; i < length; i++) {
						list[i] = KeyCodec.read(reader);
					}
					return list;
				}
			});

	public static final KeyCodec CLASS = new KeyCodec((byte) 32, Class.class, null, -1,
			new AbstractSerializer<Class<?>>() {
				@Override
				public void write(ByteWriter writer, Class<?> value) {
					// A class is stored by its fully qualified name, and null becomes a null
					// string.
					String name = value == null ? null : value.getName();
					writer.putString(name);
				}

				@Override
				public Class<?> read(PageReader reader) {
					String name = reader.getString();
					if (name == null) {
						return null;
					}
					try {
						// A name that cannot be resolved on read fails and carries the
						// ClassNotFoundException.
						return Class.forName(name);
					} catch (ClassNotFoundException e) {
						return Errors.fail(e);
					}
				}
			}); 
	// Fixed 12 bytes, with PageMeta.create(0L, 0) as the default value.
	public static final KeyCodec PAGE_META = new KeyCodec((byte) 33, PageMeta.class, PageMeta.create(0L, 0),
			12, new AbstractSerializer<PageMeta>() {

				@Override
				public void write(ByteWriter writer, PageMeta value) {
					writer.putBlock(value);
				}

				@Override
				public PageMeta read(PageReader reader) {
					return reader.getBlock();
				}

			});

	// The codec forValue picks for null keys. Writing null sets the flag true, and reading true
	// returns null, so null round-trips.
	public static final KeyCodec NULL_MARKER = new KeyCodec((byte) 34, NullValue.class, null, 1,
			new AbstractSerializer<NullValue>() {
				@Override
				public void write(ByteWriter writer, NullValue value) {
					writer.putBooleanChain(value == null);
				}

				@Override
				public NullValue read(PageReader reader) {
					return reader.isTrue() ? null : NullValue.INSTANCE;
				}
			});

	private abstract static class AbstractSerializer<T> implements Serializer<T> {
	}

	private static final class NullableSerializer<T extends Comparable<T>> extends AbstractSerializer<T> {
		private final Serializer<T> ser;

		public NullableSerializer(Serializer<T> ser) {
			this.ser = ser;
		}

		public void writeNonNull(ByteWriter writer, T value) {
			// The payload is written only when putBooleanChain returns false. readNullable mirrors
			// this by checking the flag before calling the inner serializer.
			if (!writer.putBooleanChain(value == null)) {
				ser.write(writer, value);
			}
		}

		public T readNullable(PageReader reader) {
			return reader.isTrue() ? null : ser.read(reader);
		}

		@Override
		public void write(ByteWriter writer, T value) {
			writeNonNull(writer, value);
		}

		@Override
		public T read(PageReader reader) {
			return readNullable(reader);
		}
	}

	private abstract static class NullableFactory<T extends Comparable<T>> extends AbstractSerializer<T> {
		/**
		 * Wraps this serializer so that its values gain a leading null flag.
		 */
		public NullableSerializer<T> createNullable() {
			return new NullableSerializer<T>(this);
		}
	}
}
