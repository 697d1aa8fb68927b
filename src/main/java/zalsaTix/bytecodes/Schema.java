package zalsaTix.bytecodes;

/**
 * Fixed-width slot codec of a DataPage: every value takes size() bytes.
 */
public abstract class Schema<T> {
	/**
	 * Must be the same for every value, since the slots are fixed-width.
	 */
	public abstract int size();

	public abstract T readValue(PageReader reader);

	public abstract void writeValue(ByteWriter writer, T value);
}
