package zalsaTix.bytecodes;

/**
 * Writes page bytes to a sink at absolute file offsets.
 */
public interface ValueSource {
	void writeTo(BlockSink sink);
}
