/*
 * Holds the element class, schema, transaction and name needed to open a table and passes them
 * unchanged to each table it opens. The static factories fix the class and schema for record, meta
 * and key tables; meta and key tables get a null name. Transaction uses name as the key when it
 * asks for a table's writer.
 */
package zalsaTix.bytecodes;

public class TableDef<T> {
    Class<T> type;
    Schema<T> schema;
    DatabaseCore.Transaction session;
    String name;

    public static TableDef<RecordRef> newRecordTable(Schema<RecordRef> schema, DatabaseCore.Transaction session, String name) {
        return new TableDef<RecordRef>(RecordRef.class, schema, session, name);
    }

    public static TableDef<PageMeta> newMetaTable(DatabaseCore.Transaction session) {
        return new TableDef<PageMeta>(PageMeta.class, PageMeta.SERIALIZER, session, null);
    }

    public static TableDef<NamedKey> newKeyTable(DatabaseCore.Transaction session) {
        return new TableDef<NamedKey>(NamedKey.class, NamedKey.SERIALIZER, session, null);
    }

    public static <T> PageTree<T> openHandle(Table<T> store, PageMeta meta, OrderComparator<T> orders) {
        return new PageTree<T>(store, meta, orders);
    }

    public TableDef(Class<T> type, Schema<T> schema, DatabaseCore.Transaction session, String name) {
        this.type = type;
        this.schema = schema;
        this.session = session;
        this.name = name;
    }

    /**
     * openTable and openShared differ only in the shared flag, which LockedTable.getWritable
     * passes to copyOnWrite when it copies a read-only page.
     */
    public LockedTable<T> openTable() {
        return new LockedTable<T>(type, session, schema, false);
    }

    public LockedTable<T> openShared() {
        return new LockedTable<T>(type, session, schema, true);
    }

    public IndexTable<T> openIndex() {
        return new IndexTable<T>(type, session, schema);
    }
}
