/*
 * Holds what a database is built from: file growth size, cache page count and stream count as
 * public fields, abstract stream creation and existence checks, and a TableMetadataSet that the
 * Ensure methods fill. EnsureTable adds a table's metadata, while EnsureIndex and
 * EnsureUpdateIncrementIndex look the table up by name, so they rely on EnsureTable having run for
 * that table.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.bytecodes.TableMetadataSet;
import zalsaTix.bytecodes.TableMetadata;

import java.io.Closeable;
import java.util.UUID;

public abstract class DatabaseConfig implements Closeable {

    public int FileIncSize = 1024 * 128;
    public int CachePageCount = 1024;
    public byte StreamCount = 1;

    public abstract IBStream CreateStream(String k, StreamAccess rwMode);

    public abstract boolean ExistsStream(String k);

    /**
     * Replaces a minus sign with an underscore: address -5 gives db_5.ibx and address 1 gives
     * db1.ibx.
     */
    public static String GetNameByAddrDefault(final long address) {
        return new StringBuilder().append("db").append(Long.toString(address).replace('-', '_')).append(".ibx").toString();
    }

    protected DatabaseConfig() {
    }

    public SwapType GetSwapType() {
        return SwapType.Last;
    }

    /**
     * Builds a new random UUID string on each call, so two calls return different values.
     */
    public String GetDataBaseCreater() {
        return UUID.randomUUID().toString();
    }

    private TableMetadataSet _metadatas = new TableMetadataSet();

    public Object Metadata() {
        return this._metadatas;
    }

    /**
     * The argument must be a TableMetadataSet, or the cast throws ClassCastException.
     */
    public void Metadata(Object dict) {
        this._metadatas = (TableMetadataSet) dict;
    }

    public <T> void EnsureTable(Class<T> type, String tableName, String... primaryKeys) {
        this._metadatas.add(TableMetadata.create(type, tableName, primaryKeys));
    }

    public <T> void EnsureIndex(Class<T> type, String tableName, boolean unique, String... indexes) {
        this._metadatas.find(tableName).addIndex(type, unique, indexes);
    }

    public <T> void EnsureIndex(Class<T> type, String tableName, String... indexes) {
        this.EnsureIndex(type, tableName, false, indexes);
    }

    public <T> void EnsureUpdateIncrementIndex(Class<T> type, String tableName, String... items) {
        this._metadatas.find(tableName).addUpdateIncrementIndex(type, items);
    }

    @Override
    public void close() {
    }
}
