/*
 * Wraps an embedded database behind one entry object that holds either an in-memory or a
 * file-backed DatabaseConfig, records table, index and update-increment schemas on it, and builds
 * the Database lazily. The ensure methods write into that config and into the per-table settings
 * map; open() later hands the config to a private LocalDatabaseServer subclass and caches the
 * resulting Database until close(). ensureParameters needs an earlier ensureTable for the same
 * table. The map-based overloads stage the prototype map in the static
 * Accessor.mapAccessor.defaults under a class-wide lock and clear it afterwards. The nested
 * AutoBox fills a generated first key on insert, and static helpers build maps and arrays for
 * query arguments.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.IO.BoxMemoryStreamConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.bytecodes.CheckedMap;
import zalsaTix.bytecodes.Accessor;
import zalsaTix.bytecodes.ObjectDumper;
import zalsaTix.bytecodes.TableMetadata;
import zalsaTix.bytecodes.StreamUtil;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

//Simple Embedded
public class DB implements Closeable {
    /**
     * Lock shared by every DB instance, because the map-based schema methods stage data in the
     * static Accessor.mapAccessor.defaults, which concurrent calls would otherwise overwrite.
     */
    private static final Object Sync = new Object();

    /**
     * Passes the root path to the static BoxFileStreamConfig.Root, so the setting is not tied to
     * one DB instance.
     */
    public static void root(String aroot) {
        BoxFileStreamConfig.Root(aroot);
    }

    /**
     * Reads the whole stream into a byte array and delegates to the byte[] constructor, so the
     * stream content becomes the initial in-memory image.
     */
    public DB(InputStream data) {
        this(StreamUtil.readAll(data));
    }

    /**
     * In-memory config whose close has an empty body, so closing the config does not run
     * BoxMemoryStreamConfig's own close.
     */
    private final static class MemoryConfig extends BoxMemoryStreamConfig {
        public MemoryConfig(byte[] data) {
            super(data);
        }

        @Override
        public void close() {
        }
    }

    /**
     * Null data starts from an empty image; other data is cloned, so later writes to the caller's
     * array don't reach the database. The address is fixed at 1, the cache holds 64 pages, the
     * file grows by 1 at a time, and tableSettings starts at capacity 32 instead of the 256 used
     * for file databases.
     */
    public DB(byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        address = 1;
        config = new MemoryConfig(data.clone());
        config.CachePageCount = 64;
        config.FileIncSize = 1;
        tableSettings = new CheckedMap<String, TableSetting>(32);
    }

    /**
     * Returns null whenever the config is not a BoxMemoryStreamConfig, as with the FileConfig
     * built by the file constructors.
     */
    public byte[] GetBuffer() {
        if (config instanceof BoxMemoryStreamConfig) {
            return ((BoxMemoryStreamConfig) config).getBuffer();
        }
        return null;
    }

    /**
     * File-backed config limited to one stream, with close overridden empty as in MemoryConfig.
     */
    private final static class FileConfig extends BoxFileStreamConfig {
        public FileConfig() {
            super();
            StreamCount = 1;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Sets the root before FileConfig is created; the address-only constructor passes a null root
     * through unchanged.
     */
    public DB(long address, String aroot) {
        this.address = address;
        root(aroot);
        config = new FileConfig();
        tableSettings = new CheckedMap<String, TableSetting>(256);
    }

    /**
     * File-backed database at address 1 with a null root.
     */
    public DB() {
        this(1);
    }

    public DB(String aroot) {
        this(1, aroot);
    }

    public DB(long address) {
        this(address, null);
    }

    /**
     * Makes LocalDatabaseServer use a prebuilt config and recycler; both overrides ignore the
     * address they are given.
     */
    private final static class Server extends LocalDatabaseServer {
        final DatabaseConfig cfg;
        final IBoxRecycler recycler;

        public Server(final DatabaseConfig cfg, final IBoxRecycler recycler) {
            this.cfg = cfg;
            this.recycler = recycler;
        }

        @Override
        protected DatabaseConfig BuildDatabaseConfig(long address) {
            return cfg;
        }

        @Override
        protected IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig cfg) {
            return recycler;
        }
    }

    /**
     * Per-table key data from ensureTable: key names in the order given, their member types, and
     * AutoIDMap, which stays -1 until ensureParameters sets a positive counter number.
     */
    private static final class TableSetting {
        public String[] AutoIDNames;
        public Class<?>[] AutoIDTypes;
        public int AutoIDMap;
    }

    public final class AutoBox extends zalsaTix.LocalServer.AutoBox {
        public Box cube() {
            return super.CreateCube();
        }

        /**
         * Only the first key gets a generated value, drawn with step 1 from the counter numbered
         * AutoIDMap. Tables with no setting, or with AutoIDMap -1, keep the key the object already
         * has. Example: an int key with AutoIDMap 1 gets (int) box.newId(1, 1), written through
         * Accessor.setValue.
         */
        @Override
        protected <V> void SetTableID(Box box, String table, V newObj) {
            TableSetting tbs = tableSettings.get(table);
            if (tbs != null && tbs.AutoIDMap > 0) {
                Object uid = newId(box, tbs.AutoIDMap, 1, tbs.AutoIDTypes[0]);
                Accessor acc = Accessor.accessorFor(newObj.getClass());
                acc.setValue(newObj, tbs.AutoIDNames[0], uid);
            }
        }

        /**
         * Converts the raw long id to the key's declared type, boxed or primitive. For int the id
         * is truncated by the cast, so values above Integer.MAX_VALUE wrap. Any other type yields
         * null.
         */
        protected Object newId(AbstractBox box, int name, long step, Class<?> type) {
            if (type == Integer.class || type == int.class) {
                return (int) box.newId(name, step);
            } else if (type == Long.class || type == long.class) {
                return box.newId(name, step);
            } else if (type == Double.class || type == double.class) {
                return (double) box.newId(name, step);
            } else if (type == String.class) {
                return Long.toString(box.newId(name, step));
            }
            return null;
        }

        /**
         * An Object[] argument becomes the parameter list and any other value a single parameter,
         * so an array built with DB.array supplies several parameters.
         */
        public Iterable<Local> select(String QL, Object args) throws RuntimeException {
            if (args instanceof Object[]) {
                return super.select(QL, (Object[]) args);
            }
            return super.select(QL, args);
        }

        public Iterable<Local> select(String QL) throws RuntimeException {
            return super.select(QL);
        }

        /**
         * Same array-versus-single dispatch as select, returning a count.
         */
        public long selectCount(String QL, Object args) throws RuntimeException {
            if (args instanceof Object[]) {
                return super.selectCount(QL, (Object[]) args);
            }
            return super.selectCount(QL, args);
        }

        public long selectCount(String QL) throws RuntimeException {
            return super.selectCount(QL);
        }

        /**
         * Casts the long id to int, so values past Integer.MAX_VALUE wrap.
         */
        public int newIntId(int name, int step) {
            return (int) super.newId(name, step);
        }
    }

    /**
     * True before the first open() and after close(), since both leave localDatabase null.
     */
    public boolean isClosed() {
        if (localDatabase == null) {
            return true;
        }
        return false;
    }

    public DatabaseConfig getConfig() {
        return config;
    }

    /**
     * The two GlobalDatabaseConfig values are static, so lowering them to 64 KB and 8 KB is
     * process-wide. Only this instance's cache (64 pages) and file growth (64 KB) change locally.
     */
    public DatabaseConfig minConfig() {
        GlobalDatabaseConfig.Cache_SwapFileBuffer = 1024 * 64;
        GlobalDatabaseConfig.Cache_DynamicObjectLength = 1024 * 8;
        config.CachePageCount = 64;
        config.FileIncSize = 1024 * 64;
        return config;
    }

    /**
     * The null check under the lock makes sure only one Database is built, even when several
     * threads open at once. Each call still returns a fresh AutoBox over that shared
     * instance.
     */
    public AutoBox open() {
        synchronized (this) {
            if (localDatabase == null) {
                localDatabase = new Server(config, null).getInstance(address);
            }
            AutoBox obox = new AutoBox();
            // Socket id 0 is the same default that Database.get() and cube() use.
            obox.Open(localDatabase, 0);
            return obox;
        }
    }

    @Override
    public void close() throws RuntimeException {
        // Shares the lock with open(), so a concurrent open either gets the old instance before it
        // closes or builds a new one after; resetting to null lets a later open() start a fresh
        // Database.
        synchronized (this) {
            if (localDatabase != null) {
                localDatabase.close();
                localDatabase = null;
            }
        }
    }

    /**
     * volatile because isClosed reads this field without taking the lock that open and close write
     * it under.
     */
    private volatile Database localDatabase;
    private DatabaseConfig config;
    private long address;
    /**
     * Keyed by table name; SetTableID and ensureParameters read it, and ensureTable fills it.
     */
    private CheckedMap<String, TableSetting> tableSettings;

    /**
     * Registers the metadata first, then stores a TableSetting with AutoIDMap -1, so no ids are
     * generated until ensureParameters. The key array is cloned so later caller edits don't change
     * it. Types are filled into the already stored setting inside the loop.
     */
    public DB ensureTable(Class<?> type, String tableName, String... keys) {
        config.EnsureTable(type, tableName, keys);
        TableSetting ts = new TableSetting();
        ts.AutoIDMap = -1;
        ts.AutoIDNames = keys.clone();
        ts.AutoIDTypes = new Class<?>[keys.length];
        tableSettings.putNew(tableName, ts);
        Accessor acc = Accessor.accessorFor(type);
        for (int i = 0; i < keys.length; i++) {
            // The type lookup uses the normalized name, while AutoIDNames keeps the caller's
            // spelling, which is what SetTableID passes to setValue.
            String k = TableMetadata.normalizeName(keys[i]);
            ts.AutoIDTypes[i] = acc.typeOf(null, k);
        }
        return this;
    }

    public DB ensureTable(String tableName, Map<String, Object> protoType) {
        return ensureTable(tableName, protoType, null);
    }

    /**
     * Rebuilds the staged prototype with normalized keys, so Accessor lookups on normalized names,
     * as in ensureTable, find the prototype values.
     */
    private void ReNameTypeObject() {
        CheckedMap<String, Object> src = Accessor.mapAccessor.defaults;
        CheckedMap<String, Object> dest = new CheckedMap<String, Object>();
        for (Map.Entry<String, Object> kv : src) {
            dest.putNew(TableMetadata.normalizeName(kv.getKey()), kv.getValue());
        }
        Accessor.mapAccessor.defaults = dest;
    }

    /**
     * Stages the prototype so Accessor lookups for the Local type can read it while the table is
     * registered. The finally block clears it even when registration fails.
     */
    public DB ensureTable(String tableName, Map<String, Object> protoType, String... keys) {
        synchronized (Sync) {
            Accessor.mapAccessor.defaults = new CheckedMap<String, Object>(ToHashMap(protoType));
            try {
                // A null array, an empty array or a null first key all mean that every prototype
                // key is used, in the map's iteration order.
                if (keys == null || keys.length < 1 || keys[0] == null) {
                    keys = protoType.keySet().toArray(new String[protoType.size()]);
                }
                ReNameTypeObject();
                return ensureTable(Local.class, tableName, keys);
            } finally {
                Accessor.mapAccessor.defaults = null;
            }
        }
    }

    /**
     * Any value of 0 or less is stored as -1, which SetTableID treats as no auto id. The setting
     * must already exist from ensureTable for this table.
     */
    public DB ensureParameters(String tableName, int AutoIDMap) {
        tableSettings.get(tableName).AutoIDMap = AutoIDMap > 0 ? AutoIDMap : -1;
        return this;
    }

    public DB ensureIndex(Class<?> type, String tableName, boolean unique, String... keys) {
        config.EnsureIndex(type, tableName, unique, keys);
        return this;
    }

    public DB ensureIndex(Class<?> type, String tableName, String... keys) {
        return this.ensureIndex(type, tableName, false, keys);
    }

    public DB ensureIndex(String tableName, Map<String, Object> protoType, boolean unique) {
        return ensureIndex(tableName, protoType, unique, null);
    }

    public DB ensureIndex(String tableName, Map<String, Object> protoType) {
        return ensureIndex(tableName, protoType, false);
    }

    /**
     * Same staging, key defaulting and name normalizing as the map-based ensureTable, but
     * registers an index with the given uniqueness.
     */
    public DB ensureIndex(String tableName, Map<String, Object> protoType, boolean unique,
            String... keys) {
        synchronized (Sync) {
            Accessor.mapAccessor.defaults = new CheckedMap<String, Object>(ToHashMap(protoType));
            try {
                if (keys == null || keys.length < 1 || keys[0] == null) {
                    keys = protoType.keySet().toArray(new String[protoType.size()]);
                }
                ReNameTypeObject();
                return ensureIndex(Local.class, tableName, unique, keys);
            } finally {
                Accessor.mapAccessor.defaults = null;
            }
        }
    }

    public DB ensureIndex(String tableName, Map<String, Object> protoType, String... keys) {
        return ensureIndex(tableName, protoType, false, keys);
    }

    public DB ensureUpdateIncrementIndex(Class<?> type, String tableName, String... items) {
        config.EnsureUpdateIncrementIndex(type, tableName, items);
        return this;
    }

    /**
     * Stages the prototype with its keys as given, without ReNameTypeObject, and defaults items to
     * every prototype key.
     */
    public DB ensureUpdateIncrementIndex(String tableName, Map<String, Object> protoType,
            String... items) {
        synchronized (Sync) {
            Accessor.mapAccessor.defaults = new CheckedMap<String, Object>(ToHashMap(protoType));
            try {
                if (items == null || items.length < 1 || items[0] == null) {
                    items = protoType.keySet().toArray(new String[protoType.size()]);
                }
                return ensureUpdateIncrementIndex(Local.class, tableName, items);
            } finally {
                Accessor.mapAccessor.defaults = null;
            }
        }
    }

    /**
     * Returns the argument itself when it is already a HashMap and copies it otherwise.
     */
    private static HashMap<String, Object> ToHashMap(Map<String, Object> protoType) {
        if (protoType instanceof HashMap) {
            return (HashMap<String, Object>) protoType;
        }
        return new HashMap<String, Object>(protoType);
    }

    /**
     * Reads items as alternating key/value pairs with String keys: amap(m, "id", 1, "name", "a")
     * puts id to 1 and name to "a".
     */
    private static Map<String, Object> amap(Map<String, Object> map, Object... items) {
        for (int i = 0; i < items.length; i += 2) {
            map.put((String) items[i], items[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> map(Object... items) {
        if (items.length == 1) {
            Object o = items[0];
            if (o instanceof Map<?, ?>) {
                return new HashMap<String, Object>((Map<String, Object>) o);
            }
            return ObjectDumper.toPropertyMap(o);
        }
        return (HashMap<String, Object>) amap(new HashMap<String, Object>(), items);
    }

    /**
     * Same pairing as map, but insertion order is kept and a single argument gets no special
     * handling.
     */
    public static LinkedHashMap<String, Object> omap(Object... items) {
        return (LinkedHashMap<String, Object>) amap(new LinkedHashMap<String, Object>(), items);
    }

    public static Object[] array() {
        return new Object[] {};
    }

    @SuppressWarnings("unchecked")
    public static Object[] array(Object a) {
        if (a instanceof Iterable<?>) {
            return array((Iterable<?>) a);
        }
        return new Object[] { a };
    }

    /**
     * Appends a to a copy of obj that is one slot longer; obj itself is unchanged.
     */
    public static Object[] array(Object[] obj, Object a) {
        Object[] rst = new Object[obj.length + 1];
        System.arraycopy(obj, 0, rst, 0, obj.length);
        rst[rst.length - 1] = a;
        return rst;
    }

    /**
     * Copies elements in iteration order; an empty Iterable gives an empty array.
     */
    public static Object[] array(Iterable<?> list) {
        ArrayList<Object> arr = new ArrayList<Object>();
        for (Object o : list) {
            arr.add(o);
        }
        return arr.toArray();
    }

}
