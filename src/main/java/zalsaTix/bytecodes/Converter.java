package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;

import java.util.Map;

/**
 * Turns a record, or a key given as it is, into an index key: one value, or an Object[] for a
 * composite key, each part converted to its declared type. A record that lacks a key field
 * gives FNoneObject.Value.
 */
public final class Converter {
	private final String[] fields;
	private final Class<?>[] types;

	public Converter(String[] fields, Class<?>[] types) {
		this.fields = fields;
		this.types = types;
	}

	public Object convert(Object value) {
		Object[] parts;
		// Maps and values that KeyCodec treats as OBJECT are records, and each key field is read
		// from them by name.
		if (value instanceof Map || value != null && !(value instanceof Object[])
				&& KeyCodec.forClass(value.getClass()) == KeyCodec.OBJECT) {
			Accessor accessor = Accessor.accessorFor(value.getClass());
			parts = new Object[fields.length];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = accessor.getValue(value, fields[i]);
				if (parts[i] == FNoneObject.Value) {
					return FNoneObject.Value;
				}
			}
		} else if (value instanceof Object[] && (fields.length > 1 || ((Object[]) value).length == 1)) {
			// Cloned so the conversion below leaves the caller's array untouched.
			parts = ((Object[]) value).clone();
		} else {
			parts = new Object[] { value };
		}
		for (int i = 0; i < parts.length; i++) {
			// Needs at least as many types as parts; extra parts throw
			// ArrayIndexOutOfBoundsException.
			parts[i] = TypeConverter.convert(parts[i], types[i]);
		}
		// A single part is returned bare, not as a one-element array.
		return parts.length == 1 ? parts[0] : parts;
	}
}
