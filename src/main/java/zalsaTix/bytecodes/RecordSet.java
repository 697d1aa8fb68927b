package zalsaTix.bytecodes;

/**
 * A session's read view of the table catalogue, its own uncommitted changes included.
 */
public final class RecordSet {
	/**
	 * Final: the view does not change once this set is made.
	 */
	public final Snapshot snapshot;

	public RecordSet(Snapshot snapshot) {
		this.snapshot = snapshot;
	}
}
