package zalsaTix.bytecodes;

/**
 * Everything needed to open a table: element type, schema, session and name. Meta and key tables
 * use their type's own SERIALIZER and a null name.
 */
public class TableDef<T> {
    Class<T> type;
    Schema<T> factory;
    DatabaseCore.Transaction options;
    String name;

    public static TableDef<RecordRef> newRecordTable(Schema<RecordRef> factory, DatabaseCore.Transaction options, String name) {
        return new TableDef<RecordRef>(RecordRef.class, factory, options, name);
    }

    public static TableDef<PageMeta> newMetaTable(DatabaseCore.Transaction options) {
        return new TableDef<PageMeta>(PageMeta.class, PageMeta.SERIALIZER, options, null);
    }

    public static TableDef<NamedKey> newKeyTable(DatabaseCore.Transaction options) {
        return new TableDef<NamedKey>(NamedKey.class, NamedKey.SERIALIZER, options, null);
    }

    public static <T> PageTree<T> openHandle(Table<T> store, PageMeta meta, OrderComparator<T> orders) {
        return new PageTree<T>(store, meta, orders);
    }

    public TableDef(Class<T> type, Schema<T> factory, DatabaseCore.Transaction options, String name) {
        this.type = type;
        this.factory = factory;
        this.options = options;
        this.name = name;
    }

    /**
     * openTable and openShared differ only in the shared flag, which LockedTable passes to
     * copyOnWrite.
     */
    public LockedTable<T> openTable() {
        return new LockedTable<T>(type, options, factory, false);
    }

    public LockedTable<T> openShared() {
        return new LockedTable<T>(type, options, factory, true);
    }

    public IndexTable<T> openIndex() {
        return new IndexTable<T>(type, options, factory);
    }
}
