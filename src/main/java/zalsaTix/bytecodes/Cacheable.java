/*
 * An interface for objects that expose a PageMeta key and a long offset.
 */
package zalsaTix.bytecodes;

public interface Cacheable {
	PageMeta getKey();

	long getOffset();
}
