package zalsaTix.bytecodes;

import java.util.Collection;

/**
 * The record format: the property count, then each property's name and its KeyCodec-tagged
 * value. Names come from the value's Accessor, so a bean and a map write alike; reading builds
 * the type this serializer was made for.
 */
public final class MapSerializer<T> implements Codec<T> {
	private final Class<T> type;

	public MapSerializer(Class<T> type) {
		this.type = type;
	}

	@Override
	public void write(ByteWriter writer, T value) {
		write(writer, value, null);
	}

	@Override
	public void write(ByteWriter writer, T value, RecordKey options) {
		// Names come from the runtime class of value, not from the type this serializer was made
		// for.
		Accessor accessor = Accessor.accessorFor(value.getClass());
		Collection<String> names = accessor.getNames(value);
		writer.putInt(names.size());
		for (String name : names) {
			Object v = accessor.getValue(value, name);
			writer.putString(name);
			// Set only when the named property holds a Long; any other value type leaves
			// options.index unchanged.
			if (options != null && v instanceof Long && name.equals(options.name)) {
				// The long payload follows the codec tag and the null flag.
				options.index = writer.getPosition() + 2;
			}
			KeyCodec.write(writer, v);
		}
	}

	@Override
	public T read(PageReader reader) {
		T target;
		try {
			// read needs a no-arg constructor; a private one is allowed through setAccessible.
			var constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			target = constructor.newInstance();
		} catch (Exception e) {
			// Any reflection failure goes through Errors.rethrow.
			return Errors.rethrow(e);
		}
		Accessor accessor = Accessor.accessorFor(type);
		int count = reader.getInt();
		for (int i = 0; i < count; i++) {
			String name = reader.getString();
			accessor.setValue(target, name, KeyCodec.read(reader));
		}
		return target;
	}
}
