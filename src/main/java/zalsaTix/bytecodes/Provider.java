package zalsaTix.bytecodes;

/**
 * A page's in-memory object. provide turns it into the writer of its page bytes.
 */
public interface Provider {
	ValueSource provide(CacheEntry owner, BufferStream buffer);
}
