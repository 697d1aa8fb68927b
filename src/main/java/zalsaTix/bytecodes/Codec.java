package zalsaTix.bytecodes;

/**
 * Serializes a whole record value for a RecordAccess page.
 */
public interface Codec<V> extends Serializer<V> {
	/**
	 * options may be null. When it is not and the value has a Long member named options.name,
	 * options.index is set to the byte offset of that member's 8-byte payload.
	 */
	void write(ByteWriter writer, V value, RecordKey options);
}
