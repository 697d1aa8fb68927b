/*
 * Buffers row changes for one table and applies them to two ordered trees. insert, delete and
 * update convert the value and append add or remove entries. commit replays the entries it has not
 * yet applied into the committed index, keeping a cursor so later commits take only new entries,
 * and turns a failure into CommitExpection. flush replays the whole list into the pending table,
 * filling sequence keys, and then drops the list, so changes reach the committed index only
 * through commits made before flush. findRow, scan and scanFrom call commit first, so they see
 * buffered changes.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.E.CommitExpection;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.bytecodes.DatabaseCore.Transaction;

public final class TransactionWriter {

    /**
     * Opens the committed index and the pending table for this table's name.
     */
    TableDef<RecordRef> tableDef;

    public Column tableInfo;
    Schema<RecordRef> codec;
    OrderComparator<RecordRef> treeOrder;
    OrderComparator<RecordRef> keyOrder;

    Converter converter;

    Table<RecordRef> committedRows;
    Table<RecordRef> pendingRows;

    static enum ChangeType {
        Add, Remove
    }

    public final static class PendingChange {
        public final boolean isAdd;
        public RecordRef row;

        public PendingChange(RecordRef row, boolean isAdd) {
            this.row = row;
            this.isAdd = isAdd;
        }

    }

    /**
     * Null until the first change and reset to null by a successful flush.
     */
    SimpleList<PendingChange> changes = null;
    /**
     * Index of the first change that commit has not yet applied to committedRows.
     */
    int changeCursor = 0;

    /**
     * Key of the change being applied, kept for the error message.
     */
    Object lastKey;
    /**
     * Set only when a removal finds an entry that belongs to another record.
     */
    Object lastDbValue;

    Transaction session;

    public TransactionWriter(Transaction session, Column tableInfo, RecordCodec codec, Converter converter) {
        this.session = session;
        this.tableDef = TableDef.newRecordTable(codec, session, tableInfo.name);
        this.tableInfo = tableInfo;
        this.codec = codec;
        this.ordering = tableInfo.ordering;
        this.treeOrder = codec.treeOrder;
        this.keyOrder = codec.keyOrder;

        this.converter = converter;

        this.committedRows = null;
        this.pendingRows = null;
        this.changeCursor = 0;

    }

    public String getTableName() {
        return this.tableInfo.name;
    }

    public OrderComparator<RecordRef> getKeyOrder() {
        return this.keyOrder;

    }

    private <V> void addChange(V value, PageMeta trackRecord, boolean isAdd) {
        if (changes == null) {
            changes = new SimpleList<TransactionWriter.PendingChange>();
        }

        // FNoneObject.Value passes through without conversion. A value that is, or converts to,
        // FNoneObject.Value is not recorded, and a strict table logs it.
        Object dbValue = FNoneObject.Value == value ?value: converter
                .convert(value);

        if (dbValue != FNoneObject.Value) {
            changes.add(new PendingChange(new RecordRef(trackRecord, dbValue), isAdd));
        } else if (tableInfo.isStrict()) {
            Logger.unsupportedValue.write(tableInfo.name);
        }

    }

    public <V> void insert(V value, PageMeta trackRecord) {
        addChange(value, trackRecord, true);

    }

    public <V> void delete(V value, PageMeta trackRecord) {

        addChange(value, trackRecord, false);

    }

    /**
     * The removal comes first, so an update that keeps the same key takes the old entry out before
     * the new one goes in, instead of colliding with it.
     */
    public void update(Object before, Object after, PageMeta trackRecord) {

        delete(before, trackRecord);
        insert(after, trackRecord);

    }

    /**
     * Once a commit fails, this stays set: every later commit throws, and every later flush
     * returns it.
     */
    private CommitResult status = CommitResult.OK;

    private boolean hasError() {
        if (status != CommitResult.OK) {
            return true;
        }
        return false;

    }

    private Table<RecordRef> throwError() {

        throw new CommitExpection(status + ":" + this.getTableName() + "  " + SimpleList.toText(lastKey) + " DB:"
                + SimpleList.toText(lastDbValue));

    }

    public Table<RecordRef> commit() {
        if (hasError()) {
            return this.throwError();
        }
        // Only applyChanges sets status, so a Duplicate here makes this call and all later commits
        // throw.
        status = applyChanges();
        if (hasError()) {
            return this.throwError();
        }

        return committedRows;
    }

    public Table<RecordRef> getPendingRows() {
        if (pendingRows == null) {
            pendingRows = tableDef.openTable();
        }
        return pendingRows;
    }

    public boolean hasUnprocessed() {
        if (changes == null) {
            return false;
        }
        if (changeCursor < changes.size()) {
            return true;
        }
        return false;
    }

    private CommitResult applyChanges() {
        if (committedRows == null) {
            // Opened on the first commit even when nothing is buffered, so commit returns a table
            // rather than null.
            committedRows = tableDef.openIndex();

        }
        if (changes == null) {
            return CommitResult.OK;
        }

        if (changeCursor < changes.size()) {
            PageTree handle = TableDef.openHandle(committedRows, this.ordering, treeOrder);

            for (; changeCursor < changes.size(); changeCursor++) {
                PendingChange pendingChange = changes.get(changeCursor);

                lastKey = pendingChange.row.getValue();

                if (pendingChange.isAdd) {

                    CommitResult state = handle.add(pendingChange.row);
                    if (state != CommitResult.OK) {
                        // A Duplicate stops the run with changeCursor still on the failing change;
                        // any other non-OK result reaches Errors.fail.
                        if (state == CommitResult.Duplicate) {
                            return CommitResult.Duplicate;
                        } else {
                            Errors.fail();
                        }
                    }
                } else {

                    // A removal takes the entry out. A missing key, or one that maps to another
                    // record, is reported as Duplicate.
                    Maybe result = handle.remove(pendingChange.row);
                    if (!result.present) {
                        return CommitResult.Duplicate;
                    }
                    // The removed entry must belong to the same record; if not, its value is kept
                    // as lastDbValue for the message.
                    if (((RecordRef) result.value).getAppId() != pendingChange.row.getAppId()) {
                        lastDbValue = ((RecordRef) result.value).getValue();
                        return CommitResult.Duplicate;
                    }
                }
            }
        }

        return CommitResult.OK;
    }

    boolean committing = false;

    public CommitResult flush() {
        if (hasError()) {
            return status;
        }
        // flush can run once per writer: committing is set and never cleared, so a second call
        // reaches Errors.fail.
        if (committing) {
            Errors.fail();
        }
        this.committing = true;

        // committing is already set here, even when there is nothing to write.
        if (this.changes == null) {
            return CommitResult.OK;
        }

        if (pendingRows == null) {
            pendingRows = tableDef.openTable();
        }
        PageTree handle = TableDef.openHandle(pendingRows, this.ordering, treeOrder);

        for (int cursor = 0; cursor < this.changes.size(); cursor++) {
            PendingChange pendingChange = changes.get(cursor);
            lastKey = pendingChange.row.getValue();

            if (pendingChange.isAdd) {
                // a trailing Long key part takes the session's sequence value
                if (session.hasSequence && tableInfo.hasSequenceKey()) {

                    // In a composite key whose last part is a Long, that part is replaced in
                    // place. A single Long key gets a new RecordRef built from the row's getKey()
                    // and session.sequence.
                    Object[] items = pendingChange.row.getValues();
                    if (items == null) {
                        if (pendingChange.row.getValue() instanceof Long) {
                            pendingChange.row = RecordRef.forValue(pendingChange.row.getKey(), session.sequence);
                        }
                    } else {

                        if (items[items.length - 1] instanceof Long) {
                            items[items.length - 1] = session.sequence;
                        }
                    }
                }
                CommitResult state = handle.add(pendingChange.row);
                if (state != CommitResult.OK) {
                    if (state == CommitResult.Duplicate) {
                        return CommitResult.Duplicate;
                    } else {
                        Errors.fail();
                    }
                }
            } else {
                // Unlike commit, a removal that finds another record's entry leaves lastDbValue
                // unchanged.
                Maybe result = handle.remove(pendingChange.row);
                if (!result.present) {
                    return CommitResult.Duplicate;
                }
                if (((RecordRef) result.value).getAppId() != pendingChange.row.getAppId()) {
                    return CommitResult.Duplicate;
                }

            }
        }
        // The list is dropped only after every change succeeds. On a Duplicate it is kept, and
        // committing stays set.
        this.changes = null;
        changeCursor = 0;
        return CommitResult.OK;

    }

    public Object getLastKey() {
        return this.lastKey;
    }

    public <K> Object convert(K value) {

        return this.converter.convert(value);

    }

    /**
     * Commits buffered changes first, so a commit failure throws CommitExpection here. Returns
     * null when the converted key is not found.
     */
    public <K> RecordRef findRow(K key) {
        Object keyValue = convert(key);

        RecordRef probe = new RecordRef(PageMeta.empty(), keyValue);

        Maybe find = TableDef.openHandle(this.commit(), this.ordering, treeOrder).find(probe);
        if (find.present) {
            return (RecordRef) find.value;
        } else {
            return null;
        }
    }

    /**
     * Commits first like findRow, but passes null as the comparator where findRow passes
     * treeOrder.
     */
    public CursorSource<RecordRef> scan(boolean desc) {

        return TableDef.openHandle(this.commit(), this.ordering, null).scan(desc);
    }

    public SimpleList<RecordRef> scanFrom(int count) {
        return TableDef.openHandle(this.commit(), this.ordering, null).scanFrom(count);
    }
    public PageMeta ordering;

}
