package zalsaTix.bytecodes;

/**
 * A store of DataPage pages addressed by their page offset.
 */
public abstract class Table<T> {
	/**
	 * The page as stored; change it only through getWritable.
	 */
	public abstract DataPage<T> get(long key);

	/**
	 * The page in a form this store may change.
	 */
	public abstract DataPage<T> getWritable(long key);

	/**
	 * A new empty page.
	 */
	public abstract DataPage<T> insert();

	public abstract void remove(long key);
}
