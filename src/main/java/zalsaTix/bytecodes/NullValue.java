package zalsaTix.bytecodes;

/**
 * Marks a value that is present but null: the type a map accessor reports for a missing or null
 * entry, read back as null.
 */
public final class NullValue {
	public static final NullValue INSTANCE = new NullValue();

	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private NullValue() {
	}

	/**
	 * Loads this class; KeyCodec calls it so INSTANCE exists before the NULL_MARKER codec reads.
	 */
	static void init() {
	}
}
