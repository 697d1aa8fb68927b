package zalsaTix.bytecodes;

/**
 * A payload codec for one type. It writes no tag; KeyCodec writes the tag in front.
 */
public interface Serializer<T> {
	void write(ByteWriter writer, T value);

	/**
	 * Must read exactly what write wrote, in the same order.
	 */
	T read(PageReader reader);
}
