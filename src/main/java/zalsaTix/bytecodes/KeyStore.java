/*
 * Lays out the fixed start of a database file: a header page at offset 0, then an aligned page of
 * 1026 counters, and keeps those counters in memory as AtomicLongs. create allocates both pages in
 * a new file, and open reads them back through the two page readers. addCounter and
 * getCounterBlock change counters and record each touched slot in a shared dirty set. flush drains
 * that set and writes only the touched slots into the counter page, so create or open must run
 * first to set the counters array.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.E.BoxDBVersionException;
import zalsaTix.bytecodes.DatabaseCore.Transaction;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class KeyStore {
    public static final int FIRST = 0;
    public static final int COUNTER_LIMIT = 1024;
    /**
     * Slot 0 is the space counter used by getCounterBlock, and slot id + 1 holds the counter for
     * addCounter's id. The array is null until create or open runs.
     */
    private AtomicLong counters[];
    /**
     * Slots changed since the last flush; every access locks the set itself.
     */
    private Set<Integer> dirtyIndexes;
    /**
     * Sorted copy of the dirty slots that flush writes; it is cleared and refilled on each flush.
     */
    private SimpleList<Integer> pendingIndexes;
    /**
     * Fixed page at offset 0 whose size is HEADER_SIZE rounded up to 32, so 554 becomes 576 bytes.
     */
    private final PageMeta headerBlock;
    /**
     * Starts where the header page ends, at 576, and spans BLOCK_SIZE rounded up to 32.
     */
    private final PageMeta counterBlock;

    public static class FileHeader implements Provider {
        /**
         * Bytes reserved for the UTF-16 text, enough for 256 chars.
         */
        static final int BUFFER_SIZE = 512;
        /**
         * Exact byte length that provide must produce; the 2-byte mark, the 512-byte text and the
         * version int come before the three blocks.
         */
        public static final int HEADER_SIZE = 554;

        public static class FileHeaderReader implements PageLoader {

            @Override
            public Provider create(CacheEntry owner) {
                BufferStream sr = owner.toBuffer();

                // Skips the mark and the text without reading them, so the returned header holds
                // the default text with an empty creator.
                sr.setPosition(2 + BUFFER_SIZE);
                int ver = sr.getInt();

                // Only version 1 is accepted; any other value throws BoxDBVersionException naming
                // both the file's version and 1.
                if (1 == ver) {
                    FileHeader header = new FileHeader(null);
                    // Blocks are read in the same order provide writes them: keyOne, keyThree,
                    // keyTwo. Changing one order without the other swaps keyTwo and keyThree.
                    header.keyOne = sr.getBlock();
                    header.keyThree = sr.getBlock();
                    header.keyTwo = sr.getBlock();
                    return header;
                }
                String msg = "DBFileIs " + ver;
                msg = msg + " AssemblyIs 1";
                throw new BoxDBVersionException(msg);
            }
        }

        public FileHeader(String creator) {
            if (creator == null) {
                creator = "";
            }
            // Written as UTF-16 into a 512-byte buffer, this text may hold at most 256 chars
            // including the creator. A longer one makes the put throw BufferOverflowException.
            html = "<html><head><title>zalsaTix for java</title></head><body><!--" + creator + " 'YCL' ";
        }

        private String html;

        public PageMeta keyOne;

        public PageMeta keyTwo;

        public PageMeta keyThree;

        @Override
        public ValueSource provide(CacheEntry owner, BufferStream sw) {

            sw.setPosition(FIRST);
            // byte order mark 0xFEFF
            sw.putShort((short) -257);

            // A new ByteBuffer is zero-filled and big-endian, so the text is stored as UTF-16BE
            // padded with zero bytes to the full 512, which keeps the version int at offset 514.
            ByteBuffer cbuf = ByteBuffer.allocate(BUFFER_SIZE);
            cbuf.asCharBuffer().put(html);
            byte[] buf = cbuf.array();
            sw.putBytes(buf);

            sw.putInt(1);

            sw.putBlock(keyOne);
            sw.putBlock(keyThree);
            sw.putBlock(keyTwo);
            // Guards the layout: any change in field sizes that moves the end away from 554 bytes
            // reaches Errors.fail.
            if (sw.getLimit() != HEADER_SIZE) {
                Errors.fail();
            }

            return RecordAccess.encodeValue(owner, sw);

        }
    }

    public static class CounterBlock implements Provider {
        /**
         * One slot for getCounterBlock plus ids 0 through 1024 stored at id + 1, which gives 1026.
         */
        public static final int COUNTER_LENGTH = COUNTER_LIMIT + 2;
        public static final int BLOCK_SIZE = COUNTER_LENGTH * FieldSizes.LEN_LONG;

        public static class CounterBlockReader implements PageLoader {
            @Override
            public Provider create(CacheEntry owner) {
                CounterBlock cns = new CounterBlock();
                BufferStream cr = owner.toBuffer();

                // Reads the longs in slot order, matching the order provide writes them.
                for (int i = 0; i < cns.values.length; i++) {

                    cns.values[i] = new AtomicLong(cr.getLong());

                }
                return cns;
            }
        }

        public AtomicLong[] values = new AtomicLong[COUNTER_LENGTH];

        @Override
        public ValueSource provide(CacheEntry owner, BufferStream sw) {

            sw.setPosition(FIRST);
            for (int i = 0; i < values.length; i++) {
                sw.putLong(values[i].get());
            }

            if (sw.getLimit() != BLOCK_SIZE) {
                Errors.fail();
            }

            return RecordAccess.encodeValue(owner, sw);

        }
    }

    public KeyStore() {
        headerBlock = PageMeta.create(0, align32(FileHeader.HEADER_SIZE));

        counterBlock = PageMeta.create(headerBlock.end(), align32(CounterBlock.BLOCK_SIZE));

        dirtyIndexes = new HashSet<>();
        pendingIndexes = new SimpleList<>();
        justCreated = false;
    }

    /**
     * Must run on a new file, because both allocations have to land exactly on headerBlock and
     * counterBlock or Errors.fail is reached. All counters start at zero. The in-memory counters
     * and the page provider share the same AtomicLong array.
     */
    public FileHeader create(Transaction s, String creator) {

        FileHeader header = new FileHeader(creator);

        CounterBlock values = new CounterBlock();
        for (int i = 0; i < values.values.length; i++) {
            values.values[i] = new AtomicLong(0);
        }
        this.counters = values.values;

        if (!s.allocate(headerBlock.size, header).getKey().sameAs(headerBlock)) {
            Errors.fail();
        }

        if (!s.allocate(counterBlock.size, values).getKey().sameAs(counterBlock)) {
            Errors.fail();
        }
        // The next flush skips the slot writes because the counter page was just allocated from
        // these values; slots dirtied before that flush are cleared without being written.
        this.justCreated = true;
        return header;

    }

    public FileHeader open(Transaction s) {
        FileHeader header = (FileHeader) s.get(headerBlock).loadData(new FileHeader.FileHeaderReader());

        counters = ((CounterBlock) s.get(counterBlock).loadData(new CounterBlock.CounterBlockReader())).values;

        return header;
    }

    /**
     * The dirty set is moved under its own lock, so counters changed while this flush writes stay
     * dirty for the next flush.
     */
    public void flush(Transaction s) {
        this.pendingIndexes.clear();
        synchronized (dirtyIndexes) {
            if (dirtyIndexes.size() > 0) {
                pendingIndexes.addAll(dirtyIndexes);
                dirtyIndexes.clear();
            }
        }
        if (this.justCreated) {
            this.justCreated = false;
            return;
        }
        int countChanges = pendingIndexes.size();
        if (countChanges > 0) {
            // Sorting lets the gaps between slots be computed in one forward pass.
            pendingIndexes.sort();

            ChangeRecorder osr = new ChangeRecorder(s.getBuffer());

            // only changed counters are written; unchanged 8-byte slots are skipped
            int lastIdx = -1;
            for (int cIdx = 0; cIdx < countChanges; cIdx++) {
                int index = pendingIndexes.get(cIdx);
                // Skips the unchanged slots since the previous write. Example with pending slots 1
                // and 4: lastIdx -1 gives a skip of 1 slot, then slot 1 is written; next the skip
                // is 4 - 1 - 1 = 2 slots, then slot 4 is written.
                osr.skip(((index - lastIdx - 1) * FieldSizes.LEN_LONG));
                osr.writer.putLong(counters[index].get());
                lastIdx = index;
            }

            s.put(counterBlock, new ConstantProvider(osr.finish(counterBlock)));
        }

    }

    /**
     * Uses slot 0 as a running end position. It adds offset to slot 0 and subtracts offset from
     * the new total to get the old end, which becomes the start of a range of length offset.
     * Example: slot 0 at 1000 with offset 64 leaves slot 0 at 1064 and returns a range at 1000 of
     * size 64.
     */
    public PageMeta getCounterBlock(int offset) {
        return PageMeta.create(addAndGetCounter(0, offset) - offset, offset);
    }

    private final String rangeMessage = " 0-" + COUNTER_LIMIT + " ";

    /**
     * Ids 0 through 1024 are allowed, and values outside that range go to Errors.fail with the
     * range text. The id maps to slot id + 1, so id 5 adds pkId to slot 6 and returns that slot's
     * new total.
     */
    public long addCounter(short schemaAppId, long pkId) {

        if (schemaAppId < FIRST) {
            Errors.fail(rangeMessage);
        }
        if (schemaAppId > COUNTER_LIMIT) {
            Errors.fail(rangeMessage);
        }
        int index = schemaAppId + 1;

        return addAndGetCounter(index, pkId);

    }

    private long addAndGetCounter(int index, long pkId) {

        // addAndGet is atomic, so concurrent callers each get a distinct total. A zero delta only
        // reads the value and leaves the slot clean.
        long countNewId = counters[index].addAndGet(pkId);
        if (pkId != 0) {
            synchronized (dirtyIndexes) {
                dirtyIndexes.add(index);
            }
        }
        return countNewId;

    }

    public long readCounter(Transaction session, short tableAppId, long dirtyCount) {
        // Reads the committed counter page through the session rather than the in-memory counters,
        // then adds the caller's count, using the same id + 1 slot as addCounter.
        CounterBlock stored = (CounterBlock) session.get(counterBlock).loadData(new CounterBlock.CounterBlockReader());
        return stored.values[tableAppId + 1].get() + dirtyCount;
    }

    private boolean justCreated;

    static final int MIN_BLOCK = 64;

    /**
     * Rounds up to a multiple of 32: 554 gives 576, 64 stays 64 and 0 stays 0.
     */
    public static int align32(int size) {
        return ((size + 32 - 1) / 32) * 32;
    }

    /**
     * Doubles from 64 until the size reaches the writer's limit: a limit of 100 gives 128, 64
     * gives 64 and 0 gives 64.
     */
    public static <V> int calcBlockSize(Codec<V> collection, ByteWriter writer) {
        int size = MIN_BLOCK;
        int len = writer.getLimit();
        while (len > size) {
            size *= 2;
        }
        return size;
    }
}
