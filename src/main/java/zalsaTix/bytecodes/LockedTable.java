package zalsaTix.bytecodes;

public class LockedTable<T> extends PageStore<T> {
    private boolean shared;

    public LockedTable(Class<T> type, DatabaseCore.Transaction session, Schema<T> schema, boolean shared) {
        super(type, session, schema);
        this.shared = shared;
    }

    /**
     * @param key The exist record
     */

    @Override
    public void remove(long key) {
        PageMeta m = newMeta(key);
        storage.remove(m);
    }

    /**
     * @param key The exist record
     * @return Result
     */

    @Override
    public DataPage<T> get(long key) {
        return fetch(key);
    }

    @Override
    public DataPage<T> insert() {
        // Passing 0 to newMeta makes a fresh meta; only its size goes to allocate. The new page is
        // registered under the cache-assigned key before it is returned.
        PageMeta meta = newMeta(0);
        CacheEntry ch = storage.allocate(meta.size, null);
        DataPage<T> page = factory.createPage(ch.getKey());
        storage.put(ch.getKey(), page);
        return page;
    }

    /**
     * @param key The exist record
     * @return Result
     */

    @Override
    public DataPage<T> getWritable(long key) {
        DataPage<T> local = this.get(key);
        // A read-only page is replaced in storage by its copy, so later get calls for this key
        // return the writable copy.
        if (local.readOnly) {
            DataPage<T> r = local.copyOnWrite(shared);
            storage.put(r.getKey(), r);
            return r;
        }
        return local;
    }
}
