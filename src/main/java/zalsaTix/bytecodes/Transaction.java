/*
 * Wraps a DatabaseCore.Transaction with a table-index snapshot taken at construction, and sends
 * lookups, writes and index upkeep through per-table TransactionWriter objects cached by name.
 * Each change calls touch, which bumps version; cursors keep the version from when their factory
 * was built and report a race if it differs at moveNext. A write that throws clears valid, and
 * commit then returns Conflict without running the commit task. Both commit paths set closed and
 * dispose the store, so later commits report Logger.Closed.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.FileChannel;

import java.util.HashMap;

/**
 * Works against a snapshot taken at construction. Commit returns Conflict if the table index
 * hands out a different snapshot by then.
 */
public final class Transaction implements Flushable {
    /**
     * Set by flush, commit and commitWith; commit and commitWith report Logger.Closed when it is
     * already set.
     */
    volatile boolean closed = false;
    /**
     * Bumped by every modification and by each writer flushed in flushWriters. Cursors compare it
     * to detect changes made during iteration.
     */
    private volatile int version = 0;

    /**
     * Cleared only when putKeyed, put or deleteByKey catches a Throwable; commit then flushes and
     * returns Conflict.
     */
    private boolean valid = true;

    /**
     * Keeps the transaction version from when the factory was built, not from when openCursor
     * runs. For example, built at version 3, then a put raises it to 5: every cursor opened later
     * still compares against 3 and reports a race on its first moveNext.
     */
    static final class CursorFactory<V> implements CursorSource<V> {
        final Transaction outer;
        final CursorSource<V> source;
        final int version;

        public CursorFactory(Transaction outer, CursorSource<V> source) {
            this.outer = outer;
            this.source = source;
            this.version = outer.version;
        }

        @Override
        public Cursor<V> openCursor() {
            return new VersionedCursor<V>(outer, source.openCursor(), version);
        }

        static class VersionedCursor<V> implements Cursor<V> {
            Transaction outer;
            Cursor<V> source;
            final int version;

            public VersionedCursor(Transaction outer, Cursor<V> source,
                                   int version) {
                this.outer = outer;
                this.source = source;
                this.version = version;
            }

            /**
             * Drops both references, so the cursor must not be used after release.
             */
            public void release() {
                this.source = null;
                this.outer = null;
            }

            @Override
            public V current() {
                return source.current();
            }

            @Override
            public boolean moveNext() {
                // The transaction was modified after this cursor was opened
                if (version != outer.version) {
                    Logger.Race.report();
                }
                return source.moveNext();
            }

            @Override
            public void reset() {
                source.reset();
            }
        }
    }

    /**
     * Compared by reference in isStale, so only the same snapshot object counts as current.
     */
    private Snapshot snapshot;

    /**
     * Taken from engine.isPrimary. When true, commitWith raises, touch skips the Unstrict report
     * and incrementCounter uses addCounter.
     */
    private final boolean strict;
    private Database engine;
    private DatabaseCore.Transaction store;
    private RecordAccess access;

    public Transaction(Database engine, DatabaseCore.Transaction store) {
        this.engine = engine;
        this.store = store;
        this.access = RecordAccess.of(store);

        this.snapshot = engine.getTableIndex().openSnapshot();
        this.strict = engine.isPrimary;
        this.state = store.createContext();
        this.hasRecycler = engine.getRecycler() != null;
    }

    private final boolean hasRecycler;

    public boolean hasRecycler() {
        return hasRecycler;
    }

    private PageBatch state;

    public PageBatch getState() {
        return state;
    }

    public RecordAccess getAccess() {
        return access;
    }

    /**
     * An identity check: a new snapshot object counts as stale even if its contents match.
     */
    private boolean isStale() {
        return snapshot != engine.getTableIndex().openSnapshot();
    }

    @Override
    public void flush() {
        // Afterwards getEngine returns null, and getStore returns whatever Disposer.dispose gave
        // back.
        closed = true;
        store = (DatabaseCore.Transaction) Disposer.dispose(store);
        engine = null;
    }

    public DatabaseCore.Transaction getStore() {
        return store;
    }

    public Database getEngine() {
        return engine;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public RecordSet newView() {
        return new RecordSet(engine.getTableIndex().openView(store));
    }

    /**
     * Changes the table index through this transaction's store, then marks the batch state
     * replicated; remove at 354 does the same.
     */
    public void setField(String name, TableRecord table) {
        engine.getTableIndex().setField(getStore(), name, table);
        this.state.replicated = true;
    }

    public void remove(String tableName) {
        engine.getTableIndex().remove(getStore(), tableName);
        this.state.replicated = true;
    }

    /**
     * Filled by storeEntity for keys with a positive index. CommitTask patches store.sequence into
     * each key's captured bytes at k.index.
     */
    SimpleList<RecordKey> keys = null;

    private void addPendingKey(RecordKey key) {
        if (keys == null) {
            keys = new SimpleList<RecordKey>();
        }
        keys.add(key);
    }

    /**
     * The stale check runs first, so nothing is written on Conflict. Then the sequence patches
     * run, then the writers flush in map order. The first non-OK result is returned at once and
     * the writers after it are not flushed.
     */
    private class CommitTask extends DatabaseCore.CommitTask {
        @Override
        public CommitResult execute() {
            if (isStale()) {
                return CommitResult.Conflict;
            }
            if (keys != null) {
                for (RecordKey k : keys) {
                    BufferStream.writeLongAt(store.sequence, k.data, k.index);
                }
            }
            if (writers != null) {
                for (TransactionWriter writer : writers.values()) {
                    CommitResult result = writer.flush();
                    if (result != CommitResult.OK) {
                        return result;
                    }
                }
            }
            return CommitResult.OK;
        }

    }

    /**
     * Created lazily and filled by getTable, one writer per table or index name.
     */
    CheckedMap<String, TransactionWriter> writers = null;

    /**
     * Returns the cached writer, or builds one by applying the snapshot's transform to the store
     * and caches it. If the snapshot has no transform for the name, it returns null and caches
     * nothing, so the next call looks it up again.
     */
    public TransactionWriter getTable(String file) {
        if (writers == null) {
            writers = new CheckedMap<String, TransactionWriter>();
        }
        TransactionWriter writer = writers.get(file);
        if (writer != null) {
            return writer;
        }
        Transform maker = snapshot.lookupTransform(file);
        if (maker == null) {
            return null;
        }
        writer = (TransactionWriter) maker.apply(this.getStore());
        writers.putNew(file, writer);
        return writer;
    }

    /**
     * Commits each writer that has unprocessed work and bumps version once per such writer, so
     * cursors opened before this see it as a change. It is called before opening a cursor and
     * before findValue so that reads see pending writes.
     */
    private void flushWriters() {
        if (writers != null) {
            for (TransactionWriter writer : writers.values()) {
                if (writer.hasUnprocessed()) {
                    version++;
                    writer.commit();
                }
            }
        }
    }

    /**
     * Calls touch first, so a commit also bumps version and, when not strict, reports Unstrict.
     * closed is set before the commit task runs, and the finally block disposes the store even if
     * commitWithTask throws.
     */
    public CommitResult commit() {
        touch();
        if (closed) {
            Logger.Closed.report();
        }
        if (!valid) {
            flush();
            return CommitResult.Conflict;
        }
        closed = true;
        try {
            return store.commitWithTask(state, new CommitTask());
        } finally {
            store = (DatabaseCore.Transaction) Disposer.dispose(store);
        }
    }

    /**
     * Skips CommitTask, so there is no stale check, no sequence patching and no writer flush, and
     * it does not call touch. It raises when strict.
     */
    public CommitResult commitWith(PageBatch batch) {
        if (strict) {
            Errors.raise();
        }
        if (closed) {
            Logger.Closed.report();
        }
        closed = true;
        try {
            return store.commit(batch);
        } finally {
            store = (DatabaseCore.Transaction) Disposer.dispose(store);
        }
    }

    // --Selection--

    public <V> CursorSource<V> openCursor(ArgumentBase argument, int limit,
                                          boolean matchLocal) {
        // Writers flush first so the source sees pending changes; the factory then captures the
        // version after those increments.
        flushWriters();
        CursorSource<V> x = Cursors.open(this, argument, limit, matchLocal);
        return new CursorFactory<V>(Transaction.this, x);
    }

    /**
     * An unknown table goes to Logger.Missing.fail; a known table with no row for the key returns
     * null.
     */
    public <K, V> V findValue(Class<V> type, String tableName, boolean matchLocal, K key) {
        Maybe<TableRecord> table = snapshot.lookup(tableName);
        if (table.present) {
            flushWriters();
            RecordRef join = this.getTable(table.value.getTableDef().name).findRow(key);
            if (join != null) {
                return join.get(type, this, matchLocal);
            }
            return null;
        }
        return Logger.Missing.fail(new Object[]{tableName});
    }

    // --Invoke--

    public Object[] invoke(String method, int argCount, String[] types) {
        return null;
    }

    // --Modification--

    private void touch() {
        // Every modifying entry point calls this, so nested calls count twice: put calls touch,
        // and then store calls it again, raising version by 2.
        if (!strict) {
            Logger.Unstrict.report();
        }
        version++;
    }

    /**
     * A RecordKey exists only when the table has a keyName. New rows go through store and existing
     * ones through access.update. If the key ends up with a positive index, the stored bytes are
     * captured and queued. For example, a key with index 8 is added to keys, and at commit
     * store.sequence is written into those bytes with index 8.
     */
    private <VN> PageMeta storeEntity(TableRecord table, VN val, RecordRef old) {
        RecordKey key = null;
        if (table.keyName != null) {
            key = new RecordKey(table.keyName);
        }
        Codec sc = Codecs.forClass(val.getClass());
        PageMeta added;
        if (old == null) {
            added = store(val, key);
        } else {
            added = access.update(old.getKey(), val, sc, key);
        }
        if (key != null && key.index > 0) {
            this.store.hasSequence = true;
            key.data = access.readBytes(added);
            addPendingKey(key);
        }
        return added;
    }

    /**
     * Only updates: if the key has no row it returns null and inserts nothing. The result carries
     * the new meta and the old lookup value.
     */
    public <K, VN> RecordRef putKeyed(String tableName, K key, VN val) {
        touch();
        Maybe<TableRecord> table = snapshot.lookup(tableName);
        if (table.present) {
            try {
                RecordRef old = this.getTable(table.value.getTableDef().name).findRow(key);
                if (old == null) {
                    return null;
                }
                // Read before storeEntity, because the update may overwrite the old record and
                // updateIndexes still needs its old contents.
                byte[] oldBytes = old.getBytes(this);
                PageMeta added = storeEntity(table.value, val, old);
                updateIndexes(table.value, old, oldBytes, val, added);
                return RecordRef.forValue(added, old.getValue());
            } catch (Throwable exc) {
                this.valid = false;
                return Errors.wrap(exc);
            }
        }
        return Logger.Missing.fail(new Object[]{tableName});
    }

    /**
     * Always inserts. The returned reference has FNoneObject as its value, because no lookup key
     * was involved.
     */
    public <V> RecordRef put(String tableName, V val) {
        touch();
        Maybe<TableRecord> table = snapshot.lookup(tableName);
        if (table.present) {
            try {
                PageMeta uid = storeEntity(table.value, val, null);
                insertIndexes(table.value, uid, val);
                return RecordRef.forValue(uid, FNoneObject.Value);
            } catch (Throwable exc) {
                this.valid = false;
                return Errors.wrap(exc);
            }
        }
        return Logger.Missing.fail(new Object[]{tableName});
    }

    public <K> RecordRef deleteByKey(String tableName, K key) {
        touch();
        Maybe<TableRecord> table = snapshot.lookup(tableName);
        if (table.present) {
            try {
                RecordRef old = this.getTable(table.value.getTableDef().name).findRow(key);
                if (old == null) {
                    return null;
                }
                // Read before access.delete, since the index removal needs the old contents.
                byte[] oldBytes = old.getBytes(this);
                removeIndexes(table.value, old, oldBytes);
                access.delete(old.getKey());
                // The returned reference has an empty meta, since the record no longer exists.
                return RecordRef.forValue(PageMeta.empty(), old.getValue());
            } catch (Throwable exc) {
                this.valid = false;
                return Errors.wrap(exc);
            }
        }
        return Logger.Missing.fail(new Object[]{tableName});
    }

    public <V> PageMeta store(V val, RecordKey key) {
        touch();
        Codec sc = Codecs.forClass(val.getClass());
        return access.insert(val, sc, key);
    }

    public <VN> PageMeta update(PageMeta k, VN val) {
        touch();
        Codec sc = Codecs.forClass(val.getClass());
        return access.update(k, val, sc, null);
    }

    public <VN> PageMeta updateBlocks(PageMeta k,
                                      SimpleList<FileChannel.AddressBlock> blocks) {
        touch();
        // When blocks is null or empty nothing is written, but version is still bumped and k is
        // returned unchanged.
        if (blocks != null && blocks.size() > 0) {
            access.writeBlocks(k, blocks);
        }
        return k;
    }

    /**
     * Deletes the record at k and returns the same meta, which no longer points to stored data.
     */
    public PageMeta flushEntity(PageMeta k) {
        touch();
        access.delete(k);
        return k;
    }

    public <V> V read(Class<V> type, PageMeta k) {
        // The value is null, so asking for Object.class returns null. matchLocal is false, so no
        // key is added to the store's pending list.
        RecordRef join = RecordRef.forValue(k, null);
        return join.get(type, this, false);
    }

    // --Query--

    public <T> CursorSource<T> openCursorFor(Class<T> type, String tableName, boolean matchLocal) {
        // Unlike openCursor, this neither flushes writers nor wraps the cursor in a version check.
        // The writer is used directly, so a table with no transform gives a null writer.
        Maybe<TableRecord> table = snapshot.lookup(tableName);
        if (table.present) {
            TransactionWriter writer = this.getTable(table.value.getTableDef().name);
            return new TableCursor<T>(type, this, writer.scan(matchLocal), false);
        }
        return Logger.Missing.fail(new Object[]{tableName});
    }

    // --Index--

    private <K, V> void insertIndexes(TableRecord table, PageMeta uid, V val) {
        // byte[] values are first decoded as a hash map, so every index writer receives the same
        // decoded record with the same uid.
        Column[] indexes = table.getColumns();
        Object record = val;
        boolean isArray = val.getClass() == byte[].class;
        if (isArray) {
            record = KeyCodec.HASH_MAP.getSerializer()
                    .read(new BufferStream((byte[]) val));
        }
        for (int i = 0; i < indexes.length; i++) {
            Column k = indexes[i];
            TransactionWriter t = this.getTable(k.name);
            t.insert(record, uid);
        }

    }

    private void removeIndexes(TableRecord table, RecordRef oldRow, byte[] oldBytes) {
        Column[] indexes = table.getColumns();
        PageMeta uid = oldRow.getKey();
        Object oldRead = null;
        // With a single index column the lookup value is used as the old key; with more columns
        // the old bytes are decoded.
        if (indexes.length == 1) {
            oldRead = oldRow.getValue();
        } else {
            oldRead = KeyCodec.HASH_MAP.getSerializer().read(
                    new BufferStream(oldBytes));
        }

        for (int i = 0; i < indexes.length; i++) {
            Column k = indexes[i];
            TransactionWriter t = this.getTable(k.name);
            t.delete(oldRead, uid);
        }

    }

    private <VN> void updateIndexes(TableRecord table, RecordRef oldRow,
                                    byte[] oldBytes, VN val, PageMeta uid) {
        // If the record kept its meta, each index is updated in place. If the meta changed, every
        // old entry is removed and the record is reinserted under the new meta.
        if (uid.sameAs(oldRow.getKey())) {
            Object newRead = val;
            boolean isArray = val.getClass() == byte[].class;
            if (isArray) {
                newRead = KeyCodec.HASH_MAP.getSerializer().read(
                        new BufferStream((byte[]) val));
            }

            HashMap<String, Object> old = null;
            Column[] indexes = table.getColumns();
            for (Column k : indexes) {
                TransactionWriter t = this.getTable(k.name);
                Object oldRead = null;
                if (indexes.length == 1) {
                    oldRead = oldRow.getValue();
                } else {
                    // Decoded lazily and only once, then reused for every column after the first.
                    if (old == null) {
                        old = (HashMap<String, Object>) KeyCodec.HASH_MAP
                                .getSerializer().read(
                                        new BufferStream(oldBytes));
                    }
                    oldRead = t.convert(old);
                }
                Object newKey = t.convert(newRead);

                // For example, if the old key is "a" and the converted new key is also "a", the
                // index is left alone unless the column forces an update.
                if (k.forceUpdate()
                        || !ValueUtil.equal(oldRead, newKey)) {
                    t.update(oldRead, newKey, uid);
                }
            }
        } else {
            removeIndexes(table, oldRow, oldBytes);
            insertIndexes(table, uid, val);
        }
    }

    // --Composition--

    public long incrementCounter(short nativeCounter, long val) {
        // A strict transaction adds to the counter on the engine's key store; otherwise the
        // counter goes through readCounter with this transaction's store.
        if (this.strict) {
            return engine.getKeyStore().addCounter(nativeCounter, val);
        } else {
            return engine.getKeyStore().readCounter(getStore(), nativeCounter, val);
        }
    }
}
