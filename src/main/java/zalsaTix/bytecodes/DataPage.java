/*
 * Holds one fixed-size page of up to 600 values, each paired with a long extra, and moves it to
 * and from a byte buffer. Values and extras sit in physical slots 1 to 600, while slotOrder lists
 * those slots in sorted position order, so Slots can insert or remove a position by shifting
 * two-byte entries instead of moving values. readFrom fills a page and leaves it read-only, and
 * copyOnWrite hands out a writable page. Slots edits it, recording touched slots in flagsBySlot
 * and the lowest moved position in changedFrom, and provide then writes only those parts and makes
 * the page read-only again.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Array;

public final class DataPage<T> implements Cacheable, Matcher<DataPage<T>>, Loadable, Provider
{
        /**
         * Offset and size of the page; sameAs and equalsPage compare pages by this alone.
         */
        private PageMeta meta;
        /**
         * True only for a page from the public constructor that has not been read or provided yet;
         * provide then writes the meta block instead of skipping it, and the copy constructor
         * rejects such a page.
         */
        private boolean fresh;

        /**
         * Maps positions 1..usedCount to physical slot numbers 1..600. Its length is 602: Slots
         * does not use index 0, and index 601 lets insertAt write slotOrder[size + 2] and removeAt
         * read slotOrder[size + 1] even at full size.
         */
        private short[] slotOrder;
        /**
         * Number of used positions; takeFree and giveFree change it, and Slots.size rejects any
         * value outside 0..600.
         */
        private short usedCount;
        /**
         * values and extras are indexed by slot - 1, so slot 1 lives at index 0.
         */
        private T[] values;
        private long[] extras;
        /**
         * Built lazily by Slots.freeList and null until then.
         */
        private SimpleList<Short> freeSlots;
        /**
         * -1 when no position has moved since the last readFrom or provide; a new page starts at
         * 0, so its first provide writes the whole order area.
         */
        private short changedFrom;

        private Schema<T> schema;
        public Slots<T> slots;

        /**
         * Slots whose value or extra provide must write. It is null after readFrom and provide, so
         * a page must pass through copyOnWrite before anything can flag a slot again.
         */
        private CheckedMap<Short, SlotFlags> flagsBySlot;
        /**
         * Set by readFrom and provide; every Slots edit calls Errors.fail while it is true.
         */
        public boolean readOnly;

        public static <T> boolean equalsPage(DataPage<T> left, DataPage<T> right)
        {
                if (left == right)
                {
                        return true;
                }
                if (left == null || right == null)
                {
                        return false;
                }

                // Pages with the same meta match even if their contents differ.
                return left.meta.sameAs(right.meta);
        }

        @Override
        public boolean sameAs(DataPage<T> query)
        {
                return equalsPage(this, query);
        }

        /**
         * Both equals and hashCode call Errors.fail, so pages cannot serve as hash keys; compare
         * them with sameAs or equalsPage.
         */
        @Override
        public boolean equals(Object page)
        {
                return Errors.fail();
        }

        @Override
        public int hashCode()
        {
                return Errors.fail();
        }

        /**
         * Tells readFrom and provide which parts of a slot's record to read or write: the
         * schema-sized value, the 8-byte extra, or both.
         */
        final static class SlotFlags
        {
                public boolean hasValue;
                public boolean hasExtra;

                public final static SlotFlags both()
                {
                        return of(true, true);
                }

                public static SlotFlags of(boolean value, boolean extra)
                {
                        var sf = new SlotFlags();
                        sf.hasValue = value;
                        sf.hasExtra = extra;
                        return sf;
                }
        }

        public final static class Slots<T>
        {
                /**
                 * Fixed capacity; it sets the byte layout in sizeOf and the length of every
                 * per-slot array.
                 */
                public final static short MAX_SLOTS = 600;
                final DataPage<T> page;

                public Slots(DataPage<T> page)
                {
                        this.page = page;
                }

                /**
                 * Positions are 1-based, and the values must be ascending under keyCompare.
                 * Returns the matching position, or ~p where p is the position insertAt should use
                 * for key; with duplicate keys any matching position may come back. The last value
                 * is compared first, so appending past the end costs one comparison. An empty page
                 * calls Errors.fail.
                 */
                public int binarySearch(T key, OrderComparator<T> keyCompare)
                {
                        int count = size();
                        if (count == 0)
                        {
                                Errors.fail();
                        }

                        int compareLast = keyCompare.compare(valueAt(count), key);

                        if (compareLast == 0)
                        {
                                return count;
                        }
                        if (compareLast < 0)
                        {
                                return ~(count + 1);
                        }
                        if (count == 1)
                        {
                                return ~1;
                        }

                        int compareFirst = keyCompare.compare(valueAt(1), key);
                        if (compareFirst == 0)
                        {
                                return 1;
                        }
                        if (compareFirst > 0)
                        {
                                return ~1;
                        }

                        // Positions 1 and count are already ruled out, so the search runs over
                        // 2..count-1. Example: values 10,20,30,40 and key 25: count becomes 3, mid
                        // 2 holds 20 so begin becomes 3, mid 3 holds 30 so count becomes 2, and
                        // begin 3 > 2 returns ~3, the position where 25 belongs.
                        count--;

                        boolean upper = true;
                        int begin = 2;
                        while (true)
                        {
                                if (begin > count)
                                {
                                        if (upper)
                                        {
                                                return ~begin;
                                        }
                                        return ~count;
                                }

                                int mid = begin + ((count - begin) >> 1);
                                int compare = keyCompare.compare(valueAt(mid), key);

                                if (compare == 0)
                                {
                                        return mid;
                                }
                                if (compare < 0)
                                {
                                        begin = mid + 1;
                                }
                                else
                                {
                                        count = mid - 1;
                                }

                        }

                }

                public short size()
                {
                        var size = this.page.usedCount;

                        // A count outside 0..600 calls Errors.fail before it can be used to index
                        // slotOrder.
                        if (size < 0 || size > MAX_SLOTS)
                        {
                                Errors.fail();
                        }

                        return size;
                }

                public long extraAt(int index)
                {
                        // A position maps to a slot through slotOrder, and the slot maps to an
                        // array index by subtracting 1; slotAt calls Errors.fail for positions
                        // outside 1..size.
                        var slot = slotAt(index) - 1;
                        return this.page.extras[slot];
                }

                public T valueAt(int index)
                {
                        var slot = slotAt(index) - 1;
                        return this.page.values[slot];
                }

                public void setExtraAt(int index, long extraId)
                {
                        if (this.page.readOnly)
                        {
                                Errors.fail();
                        }

                        if (index <= 0 || index > size())
                        {
                                Errors.fail();
                        }
                        // A nonzero extra can only replace a zero one, but passing 0 clears any
                        // extra without this check.
                        if (extraId != 0)
                        {
                                if (extraAt(index) != 0)
                                {
                                        Errors.fail();
                                }
                        }
                        var s = slotAt(index);
                        // Only the slot's flags change, not the order, so changedFrom is left as
                        // is.
                        this.page.setExtra(s, extraId);
                }

                public boolean insertAt(int index, T value, long extraId)
                {
                        if (this.page.readOnly)
                        {
                                Errors.fail();
                        }

                        if (index <= 0 || index > MAX_SLOTS)
                        {
                                Errors.fail();
                        }

                        // size is read before takeFree raises usedCount, so below it is still the
                        // old count.
                        var size = size();
                        if (size == MAX_SLOTS)
                        {
                                Errors.fail();
                        }
                        // Valid positions are 1..size+1, where size+1 appends.
                        if (index > size + 1)
                        {
                                Errors.fail();
                        }

                        var slotOrder = this.page.slotOrder;
                        var slot = takeFree();

                        // Clearing the entry after the new last position keeps slotOrder[usedCount
                        // + 1] at 0; removeAt copies that entry down into the vacated top
                        // position.
                        slotOrder[size + 2] = 0;

                        // Shifts from the top down so each entry moves before it is overwritten.
                        // Example: size 3 and index 2 move slotOrder[3] to [4], then [2] to [3],
                        // and slotOrder[2] then takes the new slot.
                        for (int i = size; i >= index; i--)
                        {
                                slotOrder[i + 1] = slotOrder[i];
                        }

                        slotOrder[index] = slot;
                        // Position index-1 is passed so that markChanged lowers changedFrom to the
                        // first changed slotOrder position.
                        this.page.putSlot(slot, value, extraId, (short) (index - 1));
                        return true;
                }

                public boolean removeAt(int index)
                {
                        if (this.page.readOnly)
                        {
                                Errors.fail();
                        }

                        var size = size();
                        if (index <= 0 || index > size)
                        {
                                Errors.fail();
                        }

                        var slotOrder = this.page.slotOrder;
                        // giveFree runs before the shift, while slotOrder still lists the slot. If
                        // freeList is built at this point it counts the slot as used and then adds
                        // it once; built after the shift, it would list the slot twice.
                        giveFree(slotOrder[index]);
                        // Runs up to the old size, so the top position receives slotOrder[size +
                        // 1].
                        for (int i = index; i <= size; i++)
                        {
                                slotOrder[i] = slotOrder[i + 1];
                        }

                        // Every position from index onward moved, so all of them must be
                        // rewritten.
                        this.page.markChanged((short) (index - 1));
                        return true;
                }

                private SimpleList<Short> freeList()
                {
                        // On first use, every slot 1..600 not listed at positions 1..size is added
                        // in ascending order, so on a new page the list is 1..600.
                        if (this.page.freeSlots == null)
                        {

                                var free = new SimpleList<Short>(DataPage.Slots.MAX_SLOTS);
                                this.page.freeSlots = free;

                                boolean[] flags = new boolean[MAX_SLOTS + 1];

                                var slotOrders = this.page.slotOrder;

                                var size = size();
                                for (int i = 1; i <= size; i++)
                                {
                                        flags[slotOrders[i]] = true;
                                }

                                for (int i = 1; i < flags.length; i++)
                                {
                                        if (!flags[i])
                                        {
                                                free.add((short) i);
                                        }
                                }
                        }

                        return this.page.freeSlots;
                }

                private short takeFree()
                {
                        if (this.page.readOnly)
                        {
                                Errors.fail();
                        }

                        if (size() == MAX_SLOTS)
                        {
                                Errors.fail();
                        }
                        var free = freeList();

                        // Takes from the end of the list, so a new page hands out slot 600 first,
                        // then 599.
                        int lastIndex = free.size() - 1;
                        short slot = free.get(lastIndex);
                        free.removeAt(lastIndex);

                        // usedCount rises here, before insertAt shifts slotOrder.
                        this.page.usedCount++;
                        return slot;
                }

                private void giveFree(short slot)
                {
                        if (this.page.readOnly)
                        {
                                Errors.fail();
                        }

                        var free = freeList();

                        if (slot <= 0 || slot > MAX_SLOTS)
                        {
                                Errors.fail();
                        }

                        free.add(slot);

                        this.page.usedCount--;
                }

                public short slotAt(int index)
                {
                        // Positions are 1-based; 0 and anything past size call Errors.fail.
                        if (index <= 0 || index > size())
                        {
                                Errors.fail();
                        }

                        return this.page.slotOrder[index];
                }

        }

        public static <T> int sizeOf(Schema<T> schema)
        {
                var dataLength = schema.size();

                if (dataLength <= 0)
                {
                        Errors.fail();
                }

                // Stored page size: the count short plus 600 order shorts, 600 value fields of
                // schema.size() bytes, 600 eight-byte extras and a 12-byte meta block. A 16-byte
                // schema gives 1202 + 9600 + 4800 + 12 = 15614 bytes, which verifyMeta and
                // PageStore.newMeta round with KeyStore.align32.
                return
                                // slotOrder
                                2 * (Slots.MAX_SLOTS + 1)
                                // values/bodys
                                + dataLength * Slots.MAX_SLOTS
                                // extras
                                + 8 * Slots.MAX_SLOTS
                                // meta
                                + 12;
        }

        /**
         * Used by copyOnWrite. The arrays are cloned, so edits to the copy leave src unchanged,
         * but the values themselves, meta and schema are shared. flagsBySlot starts empty, so the
         * copy writes nothing until it is edited.
         */
        private DataPage(DataPage<T> src)
        {
                readOnly = false;

                slotOrder = src.slotOrder.clone();
                usedCount = src.usedCount;
                changedFrom = src.changedFrom;
                if (src.freeSlots != null)
                {
                        // The copied free list lets the two pages hand out slots independently.
                        freeSlots = new SimpleList<Short>(src.freeSlots);
                }

                schema = src.schema;
                meta = src.meta;
                values = src.values.clone();
                extras = src.extras.clone();

                slots = new Slots<T>(this);
                flagsBySlot = new CheckedMap<Short, SlotFlags>();

                if (this.meta.offset == 0 || this.meta.size == 0)
                {
                        Errors.fail();
                }

                // Only pages that were read or already written can be copied, so changedFrom must
                // be -1 and fresh must be false.
                if (src.fresh)
                {
                        Errors.fail();
                }

                if (src.changedFrom != -1)
                {
                        Errors.fail();
                }
        }

        @SuppressWarnings("unchecked")
        public DataPage(Class<T> valueCls, Schema<T> schema, PageMeta meta)
        {
                // A positive offset needs meta.size to hold the whole layout from sizeOf; a size
                // of 0 calls Errors.fail for any non-negative offset.
                if (meta.offset > 0)
                {

                        if (sizeOf(schema) > meta.size)
                        {
                                Errors.fail();
                        }
                }

                if (meta.offset >= 0 && meta.size == 0)
                {
                        Errors.fail();
                }

                readOnly = false;

                slotOrder = new short[DataPage.Slots.MAX_SLOTS + 2];
                usedCount = 0;
                changedFrom = 0;
                freeSlots = null;

                this.schema = schema;
                this.meta = meta;
                values = (T[]) Array.newInstance(valueCls, Slots.MAX_SLOTS);
                extras = new long[Slots.MAX_SLOTS];

                slots = new Slots<T>(this);
                flagsBySlot = new CheckedMap<Short, SlotFlags>();

                fresh = true;
        }

        /**
         * Only a read-only page can be turned writable. With reuse the page itself becomes
         * writable with an empty flag map; otherwise a copy is returned and this page stays
         * read-only. A writable page calls Errors.fail.
         */
        public DataPage<T> copyOnWrite(boolean reuse)
        {
                if (readOnly)
                {
                        DataPage<T> newPage;
                        if (reuse)
                        {
                                newPage = this;
                                newPage.readOnly = false;
                                newPage.flagsBySlot = new CheckedMap<Short, SlotFlags>();
                        }
                        else
                        {
                                newPage = new DataPage<T>(this);
                        }
                        return newPage;
                }
                else
                {
                        return Errors.fail();
                }
        }

        @Override
        public void readFrom(PageReader reader)
        {
                // Layout in order: the 12-byte meta block, the count short, 600 order shorts, then
                // 600 records, one per physical slot, each holding schemaSize value bytes and an
                // 8-byte extra.
                reader.setPosition(0);
                meta = reader.getBlock();
                usedCount = (short) reader.getShorts(slotOrder, 1);
                // The order just read matches the stored bytes, so no position is pending.
                changedFrom = -1;
                // Skips the unused order shorts after the first usedCount.
                reader.setPosition(reader.getPosition() + (Slots.MAX_SLOTS - usedCount) * 2);
                var schemaSize = schema.size();

                if (schemaSize < 1 || usedCount > Slots.MAX_SLOTS)
                {
                        Errors.fail();
                }

                // Flagging both parts of each used slot makes the loop below read its value and
                // extra; putNew calls Errors.fail if the order lists a slot twice.
                for (int slot = 1; slot <= usedCount; slot++)
                {
                        flagsBySlot.putNew(slotOrder[slot], SlotFlags.both());
                }

                short lastSlot = 0;

                // Sorting by slot number lets the reader move forward only. If slots 3 and 7 are
                // used, it skips two records, reads slot 3, skips records 4 to 6, reads slot 7,
                // and the final skip passes the remaining 593.
                var slotList = new SimpleList<Short>(flagsBySlot.keys());
                slotList.sort();

                for (int fIndex = 0; fIndex < slotList.size(); fIndex++)
                {
                        var slot = slotList.get(fIndex);
                        var flags = flagsBySlot.require(slot);

                        var skipped = (slot.shortValue() - lastSlot) - 1;

                        // After sorting, this is negative only for a slot number below 1 listed in
                        // the order.
                        if (skipped < 0)
                        {
                                Errors.fail();
                        }
                        reader.setPosition(reader.getPosition() + (schemaSize + 8) * skipped);
                        lastSlot = slot;

                        // The cursor lets finish() move past the full schemaSize bytes even when
                        // the value read was shorter.
                        var cursor = new Fragment.FragmentCursor(reader, schemaSize);

                        if (flags.hasValue)
                        {
                                values[slot - 1] = schema.readValue(reader);
                        }

                        cursor.finish();

                        if (flags.hasExtra)
                        {
                                extras[slot - 1] = reader.getLong();
                        }
                        else
                        {
                                reader.setPosition(reader.getPosition() + 8);
                        }
                }

                reader.setPosition(reader.getPosition() + (schemaSize + 8) * (Slots.MAX_SLOTS - lastSlot));

                verifyMeta(meta);
                // The page is now read-only and has no flag map, so copyOnWrite must run before
                // any edit.
                readOnly = true;
                flagsBySlot = null;
                fresh = false;
        }

        /**
         * Calls Errors.fail unless the offset is nonzero and the size equals the aligned layout
         * size from sizeOf, so a meta from a different schema is rejected.
         */
        private void verifyMeta(PageMeta meta)
        {
                if (meta.offset == 0 || meta.size != KeyStore.align32(sizeOf(schema)))
                {
                        Errors.fail();
                }
        }

        @Override
        public void close()
        {
        }

        private void putSlot(short slot, T value, long extraId, short changedPosition)
        {
                // Flags both parts so that provide writes the new value and extra for this slot.
                flagsBySlot.put(slot, SlotFlags.both());
                var index = (short) (slot - 1);
                values[index] = value;
                extras[index] = extraId;
                markChanged(changedPosition);
        }

        /**
         * changedFrom holds the lowest changed slotOrder position, or -1 for none. Only the
         * positions from there onward are rewritten.
         */
        private void markChanged(short index)
        {
                if (changedFrom == -1)
                {
                        changedFrom = index;
                }
                else if (changedFrom > index)
                {
                        changedFrom = index;
                }
        }

        private void setExtra(short slot, long extraId)
        {
                // A slot not yet flagged gets only hasExtra, so provide writes its 8-byte extra
                // and skips its value bytes; a slot already flagged keeps hasValue.
                var flags = flagsBySlot.get(slot);
                if (flags == null)
                {
                        flags = new SlotFlags();
                        flags.hasValue = false;
                }
                flags.hasExtra = true;
                flagsBySlot.put(slot, flags);
                extras[(short) (slot - 1)] = extraId;
        }

        @Override
        public ValueSource provide(CacheEntry entry, BufferStream bs)
        {
                // readOnly is set first, so a second provide, or a provide on a page that was only
                // read, calls Errors.fail.
                if (readOnly)
                {
                        return Errors.fail();
                }
                readOnly = true;

                var recorder = new ChangeRecorder(bs);
                // A fresh page has no stored meta yet and writes the block; any other page skips
                // those 12 bytes.
                if (fresh)
                {
                        recorder.writer.putBlock(this.meta);
                }
                else
                {
                        recorder.skip(12);
                }

                if (changedFrom != -1)
                {
                        // The count short lies before position 1, so order entry k sits at byte
                        // offset 2k past the meta. The write runs from changedFrom to usedCount,
                        // which covers the count when changedFrom is 0.
                        recorder.skip(changedFrom * 2);
                        recorder.writer.putShorts(slotOrder, changedFrom + 1, (usedCount - changedFrom) + 1);
                        recorder.skip((Slots.MAX_SLOTS - usedCount) * 2);
                }
                else
                {
                        // No position moved, so the count and all 600 order shorts are skipped.
                        recorder.skip(2 * (Slots.MAX_SLOTS + 1));
                }

                var schemaSize = schema.size();

                if (schemaSize < 1)
                {
                        Errors.fail();
                }

                short lastSlot = 0;

                // Only flagged slots are visited, in slot order, to match readFrom's record
                // layout; every other record is skipped.
                var slotList = new SimpleList<Short>(flagsBySlot.keys());
                slotList.sort();

                for (int fIndex = 0; fIndex < slotList.size(); fIndex++)
                {
                        var slot = slotList.get(fIndex);
                        var flags = flagsBySlot.require(slot);

                        var skipped = (slot.shortValue() - lastSlot) - 1;

                        if (skipped < 0)
                        {
                                Errors.fail();
                        }

                        recorder.skip((schemaSize + 8) * skipped);

                        lastSlot = slot;
                        if (flags.hasValue)
                        {
                                // As with readFrom's cursor, skipping cursor.size() after the
                                // write moves the writer past the rest of the schemaSize-byte
                                // value field.
                                var cursor = new Fragment.FragmentCursor(recorder.writer, schemaSize);

                                schema.writeValue(recorder.writer, values[slot - 1]);

                                recorder.skip(cursor.size());
                        }
                        else
                        {
                                recorder.skip(schemaSize);
                        }

                        if (flags.hasExtra)
                        {
                                recorder.writer.putLong(extras[slot - 1]);
                        }
                        else
                        {
                                recorder.skip(8);
                        }
                }

                // Skips the records after the highest flagged slot, so the recorder spans the
                // whole page.
                recorder.skip((schemaSize + 8) * (Slots.MAX_SLOTS - lastSlot));

                verifyMeta(this.meta);

                // With changedFrom and the flags cleared, nothing is pending; the page stays
                // read-only until the next copyOnWrite.
                fresh = false;
                changedFrom = -1;
                flagsBySlot = null;

                return recorder.finish(this.meta);
        }

        @Override
        public PageMeta getKey()
        {
                return this.meta;
        }

        @Override
        public long getOffset()
        {
                return this.meta.offset;
        }

        @Override
        public String toString()
        {
                // Prints the count in brackets and then the values in position order, e.g. "[2]
                // 10,20,".
                var sb = new StringBuilder();
                var size = slots.size();
                sb.append("[").append(size).append("] ");
                for (int i = 1; i <= size; i++)
                {
                        var value = slots.valueAt(i);
                        sb.append(value).append(',');
                }
                return sb.toString();
        }
}
