/*
 * A fixed set of named states for a CacheEntry, compared by identity. instanceof EntryStateVariant
 * marks the three states given to new pages; the conflict check skips these pages, and publish
 * records them without reading an old image.
 */
package zalsaTix.bytecodes;

public class EntryState {

	public static final EntryState LOAD = new EntryState("Load");
	public static final EntryState UPDATE_BK = new EntryState("Update_BK");
	public static final EntryState CALL_DE = new EntryState("Call_De");
	public static final EntryState CALL_UPDATE = new EntryState("Call_Update");
	public static final EntryState NEWM_END = new EntryStateVariant("NewM_End");
	public static final EntryState NEWM = new EntryStateVariant("NewM");
	public static final EntryState MEWC = new EntryStateVariant("MewC");

	private final String label;

	protected EntryState(String label) {
		this.label = label;
	}

	public static final class EntryStateVariant extends EntryState {

		protected EntryStateVariant(String label) {
			super(label);
		}
	}

	@Override
	public String toString() {
		return label;
	}
}
