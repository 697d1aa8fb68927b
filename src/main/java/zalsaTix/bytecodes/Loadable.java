/*
 * Declares a close call and a fill from a PageReader.
 */
package zalsaTix.bytecodes;

public interface Loadable {
	void close();

	void readFrom(PageReader reader);
}
