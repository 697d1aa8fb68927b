package zalsaTix.bytecodes;

/**
 * Builds a page's in-memory object from the bytes of its cache entry.
 */
public interface PageLoader {
	/**
	 * FileHeaderReader and CounterBlockReader are two such loaders.
	 */
	Provider create(CacheEntry entry);
}
