package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.SwapType;

/**
 * Moves flushed pages into the page file and gives the read handles on it.
 */
public abstract class Swapper implements Flushable {

	public static Swapper create(DatabaseConfig cfg, String name, IBoxRecycler recycler) {
		// Only SwapType.Last is built; any other type is refused with its name in the message.
		if (cfg.GetSwapType() == SwapType.Last) {
			return new LastSwapper(cfg, name);
		}
		return Errors.fail("swap type " + cfg.GetSwapType());
	}

	/**
	 * True when the page file holds nothing yet.
	 */
	public abstract boolean isEmpty();

	public abstract Partition[] partitions();

	/**
	 * Makes the file long enough to hold key, growing by the configured step.
	 */
	public abstract boolean contains(PageMeta key);

	/**
	 * Writes the batch's pages into the file and makes them durable before it returns.
	 */
	public abstract void swapIn(PageBatch batch);
}
