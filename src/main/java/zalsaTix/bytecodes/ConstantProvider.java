package zalsaTix.bytecodes;

/**
 * Hands out the same writer every time. EMPTY writes nothing.
 */
public final class ConstantProvider implements Provider {
	public static final ConstantProvider EMPTY = new ConstantProvider(new ValueSource() {
		@Override
		public void writeTo(BlockSink sink) {
		}
	});

	private final ValueSource value;

	public ConstantProvider(ValueSource value) {
		this.value = value;
	}

	@Override
	public ValueSource provide(CacheEntry owner, BufferStream buffer) {
		return value;
	}
}
