package zalsaTix.bytecodes;

import java.util.Arrays;
import java.util.Collection;

/**
 * Picks the codec for a runtime class: a byte[] passes through unchanged, a collection or another
 * array is refused, any other value is written in the record format of MapSerializer.
 */
public final class Codecs {
	/**
	 * Writes the bytes with no length prefix, so reading takes everything left in the buffer.
	 */
	private static final Codec<byte[]> RAW = new Codec<byte[]>() {
		@Override
		public void write(ByteWriter writer, byte[] value) {
			writer.putBytes(value);
		}

		@Override
		public void write(ByteWriter writer, byte[] value, RecordKey options) {
			writer.putBytes(value);
		}

		@Override
		public byte[] read(PageReader reader) {
			// The rest of the buffer; a page read whole comes back as it is.
			BufferStream stream = (BufferStream) reader;
			byte[] all = stream.toArray();
			// At position 0 the backing array itself is returned, not a copy, so changes to it
			// show in the buffer.
			return stream.getPosition() == 0 ? all : Arrays.copyOfRange(all, stream.getPosition(), all.length);
		}
	};

	@SuppressWarnings("unchecked")
	public static <T> Codec<T> forClass(Class<?> type) {
		// Only an exact byte[] matches; a Byte[] counts as an array and is refused.
		if (type == byte[].class) {
			return (Codec<T>) RAW;
		}
		// A collection or another array has no record form: written by its getters, it would read
		// back as a wrong map.
		if (type.isArray() || Collection.class.isAssignableFrom(type)) {
			return Errors.fail("no record format for " + type.getName());
		}
		// Each call builds a new serializer.
		return new MapSerializer<T>((Class<T>) type);
	}
}
