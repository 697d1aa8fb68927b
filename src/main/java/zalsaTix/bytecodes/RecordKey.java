/*
 * Mutable holder for a record's name, index and data. The index starts at -1.
 */
package zalsaTix.bytecodes;

public final class RecordKey {
	public String name;
	public int index;
	public byte[] data;

	public RecordKey(String n) {
		name = n;
		index = -1;
	}
}
