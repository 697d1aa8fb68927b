/*
 * Reads and writes primitives, strings, UUIDs, dates, big numbers and block references in a
 * big-endian ByteBuffer. A stream built from an array only wraps it and never grows; one built
 * with a size is growable, and each put method first calls ensureCapacity, which swaps in a larger
 * array when the write would reach the end. Reads go straight to the buffer, with only
 * ByteBuffer's own bounds checks. Variable-length values are written as an int length followed by
 * their bytes, and getLimit reports the write position, so the written data is the first getLimit
 * bytes of toArray.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.IO.IBStream;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

public final class BufferStream implements PageReader, ByteWriter {
    /**
     * True only for the size constructor; writing past the end of a wrapped array fails inside
     * ByteBuffer.
     */
    final boolean growable;
    /**
     * Replaced by a larger buffer on growth, so an array taken from toArray is stale after a later
     * growing write.
     */
    ByteBuffer buffer;

    public BufferStream(byte[] data)
    {
        this.buffer = ByteBuffer.wrap(data);
        this.growable = false;
    }
    public BufferStream(int size) {
        this.buffer = ByteBuffer.allocate(size);
        this.growable = true;
    }
    
    @Override
    public int getPosition() {
        // On a growable buffer, a position at or past capacity is held in pendingPosition until
        // ensureCapacity grows the buffer.
        return (this.pendingPosition != -1) ? this.pendingPosition : this.buffer.position();
    }
    /**
     * A position at or past the capacity of a growable buffer, which ByteBuffer.position would
     * reject; -1 means the ByteBuffer's own position is current.
     */
    private int pendingPosition = -1;
    @Override
    public void setPosition(int value) {
        // For example, with capacity 16, setPosition(20) stores 20 here; the next putInt sees 20 +
        // 4 >= 16, allocates 48 bytes and moves the new buffer to position 20.
        if (this.growable && value >= this.buffer.capacity()) {
            this.pendingPosition = value;
        } else {
            this.pendingPosition = -1;
            this.buffer.position(value);
        }
    }

    @Override
    public int getLimit() {
        return this.getPosition();
    }

    @Override
    public byte[] toArray()
    {
        // Returns the backing array itself, including any unused capacity past the written bytes.
        return this.buffer.array();
    }

    @Override
    public void ensureCapacity(int extra) {
        if (this.growable == false)
        {
            return;
        }
        int pos = this.getPosition();
        int sumc = pos + extra;
        if (sumc >= this.buffer.capacity()) {
            // On the first growth of a stream tied to a slot, the slot's name is reported once and
            // cleared, and the slot link is dropped so later growth is not reported.
            if (slot != -1) {
                String bs = Buffers.slotNames[slot];
                if (bs != null) {
                    Diagnostics.BufferGrowth.report(bs, this.buffer.capacity(), sumc * 2);
                    Buffers.slotNames[slot] = null;
                }
                slot = -1;
            }
            ByteBuffer grown = ByteBuffer.allocate(sumc * 2);
            // The whole old array is copied, so bytes written past the position are kept.
            ArrayCopy.arraycopy(this.buffer.array(), 0, grown.array(), 0, this.buffer.capacity());
            // A new ByteBuffer starts at zero, so the old position, or a pending one, is carried
            // over here.
            grown.position(pos);
            this.buffer = grown;
            this.pendingPosition = -1;
        }
    }

    /**
     * Index into Buffers.slotNames set through setSlot; -1 means no slot.
     */
    private int slot = -1;

    public void setSlot(int slot) {
        this.slot = slot;
    }

    @Override
    public void putDouble(double value) {
        this.ensureCapacity(FieldSizes.LEN_DOUBLE);
        this.buffer.putDouble(value);
    }

    @Override
    public double getDouble() {
        return this.buffer.getDouble();
    }

    @Override
    public void putFloat(float value) {
        this.ensureCapacity(FieldSizes.LEN_FLOAT);
        this.buffer.putFloat(value);
    }

    @Override
    public float getFloat() {
        return this.buffer.getFloat();
    }

    @Override
    public void putBoolean(boolean value) {
        this.ensureCapacity(FieldSizes.LEN_FLAG);
        this.buffer.put(value ? ((byte) 1) : ((byte) 0));
    }

    @Override
    public boolean getBoolean() {
        if (this.buffer.get() == ((byte) 1)) {
            return true;
        }
        return false;
    }

    @Override
    public void putByte(byte value) {
        this.ensureCapacity(FieldSizes.LEN_BYTE);
        this.buffer.put(value);
    }

    @Override
    public byte getByte() {
        return this.buffer.get();
    }

    @Override
    public void putBytes(byte[] data) {
        this.putBytesRange(data, 0, data.length);
    }

    @Override
    public void putBytesRange(byte[] data, int offset, int length) {
        this.ensureCapacity(length);
        this.buffer.put(data, offset, length);
    }

    @Override
    public void getBytesInto(byte[] data, int offset, int length) {
        this.buffer.get(data, offset, length);
    }

    /**
     * After one capacity check, values go straight into the backing array high byte first, so
     * 0x1234 becomes 0x12, 0x34; a zero length returns without touching the buffer.
     */
    @Override
    public void putShorts(short[] shorts, int shortOfs, int shortLen) {
        if (shortLen == 0) {
            return;
        }
        this.ensureCapacity(shortLen * FieldSizes.LEN_SHORT);
        int pp = this.getPosition();
        byte[] buf = this.buffer.array();
        int shortLimit = shortOfs + shortLen;
        for (int i = shortOfs; i < shortLimit; i++) {
            short sv = shorts[i];
            buf[pp++] = (byte) (sv >>> 8 & 0xFF);
            buf[pp++] = (byte) (sv & 0xFF);
        }
        this.setPosition(pp);
    }

    // Reads big-endian shorts until a zero terminator; returns how many were read.
    @Override
    public int getShorts(short[] shorts, int shortsOfs) {
        int shLen = 0;
        int pp = this.getPosition();
        byte[] buf = this.buffer.array();
        while (true) {
            short sv = 0;

            // The terminator's two bytes are consumed too, so bytes 00 05 00 00 read one short 5
            // and advance the position by 4; the target array needs room for every short before
            // the terminator.
            sv = (short) ((buf[pp++] & 0xFF) << 8 | (buf[pp++] & 0xFF));

            if (sv == 0) {
                break;
            }
            shorts[shortsOfs + shLen] = sv;
            ++shLen;
        }
        this.setPosition(pp);
        return shLen;
    }

    @Override
    public byte[] getBytes(int length) {
        byte[] data = new byte[length];
        this.getBytesInto(data, 0, length);
        return data;
    }

    @Override
    public void putChar(char value) {
        this.ensureCapacity(FieldSizes.LEN_SHORT);
        this.buffer.putChar(value);
    }

    @Override
    public char getChar() {
        return this.buffer.getChar();
    }

    @Override
    public void putShort(short value) {
        this.ensureCapacity(FieldSizes.LEN_SHORT);
        this.buffer.putShort(value);
    }

    @Override
    public short getShort() {
        return this.buffer.getShort();
    }

    @Override
    public void putInt(int value) {
        this.ensureCapacity(FieldSizes.LEN_INT);
        this.buffer.putInt(value);
    }

    @Override
    public int getInt() {
        return this.buffer.getInt();
    }

    @Override
    public void putLong(long value) {
        this.ensureCapacity(FieldSizes.LEN_LONG);
        this.buffer.putLong(value);
    }

    @Override
    public long getLong() {
        return this.buffer.getLong();
    }

    /**
     * Strings are stored as UTF-16BE, two bytes per char unit.
     */
    private static String ENCODING = "UTF-16BE";

    @Override
    public void putString(String s) throws RuntimeException {
        // The length prefix is -1 for null, 0 for the empty string, and otherwise the byte count,
        // so "ab" is written as int 4 followed by four bytes.
        if (s == null) {
            this.putInt(-1);
        } else if (s.length() == 0)
        {
            this.putInt(0);
        } else {
            try {
                byte[] data = s.getBytes(ENCODING);
                this.putInt(data.length);
                this.putBytesRange(data, 0, data.length);
            } catch (Exception uee) {
                Errors.rethrow(uee);
            }
        }
    }

    @Override
    public String getString() throws RuntimeException {
        String r = null;
        // A negative length leaves r null, so a prefix of -1 reads back as null; a positive length
        // consumes exactly that many bytes after the prefix.
        int l = this.getInt();
        if (l > 0) {
            try {
                r = new String(this.buffer.array(), this.buffer.position(), l, ENCODING);
                this.buffer.position(this.buffer.position() + l);
            } catch (Exception uee) {
                r = (String) Errors.rethrow(uee);
            }
        } else if (l == 0) {
            return "";
        }
        return r;
    }

    @Override
    public void putUUID(UUID id) {
        // Most significant bits go first; getUUID reads them back in the same order because Java
        // evaluates constructor arguments left to right.
        this.ensureCapacity(FieldSizes.LEN_LONG * 2);

        this.buffer.putLong(id.getMostSignificantBits());
        this.buffer.putLong(id.getLeastSignificantBits());
    }

    @Override
    public UUID getUUID() {
        return new UUID(this.buffer.getLong(), this.buffer.getLong());
    }

    @Override
    public void putDate(Date dt) {
        // Stored as epoch milliseconds through putLong.
        this.putLong(dt.getTime());
    }

    @Override
    public Date getDate() {
        return new Date(this.getLong());
    }

    @Override
    public void putBigInteger(BigInteger b) {
        // Two's-complement bytes prefixed by their int length, so 255 is written as length 2
        // followed by 0x00, 0xFF.
        byte[] bs = b.toByteArray();
        this.ensureCapacity(FieldSizes.LEN_INT + bs.length);
        this.buffer.putInt(bs.length);
        this.buffer.put(bs);
    }

    @Override
    public BigInteger getBigInteger() {
        int l = this.buffer.getInt();
        return new BigInteger(this.getBytes(l));
    }

    @Override
    public void putBigDecimal(BigDecimal b) {
        // The unscaled value goes first, then the scale, the order getBigDecimal reads them in;
        // 1.50 is unscaled 150 with scale 2.
        this.putBigInteger(b.unscaledValue());
        this.putInt(b.scale());
    }

    @Override
    public BigDecimal getBigDecimal() {
        return new BigDecimal(this.getBigInteger(), this.getInt());
    }

    @Override
    public boolean putBooleanChain(boolean v) {
        this.putBoolean(v);
        return v;
    }

    @Override
    public boolean isTrue() {
        return this.getBoolean();
    }

    public void putActionType(ActionType at) {
        // One byte holding the ordinal; getActionType uses it as an index into ActionType.Values,
        // so the byte must be a valid index there.
        this.putByte(at.Ord);
    }

    public ActionType getActionType() {
        byte at = this.getByte();
        return ActionType.Values[at];
    }

    @Override
    public void putKind(KeyCodec at) {
        this.putByte(at.code);
    }

    @Override
    public KeyCodec getKind() {
        byte at = this.getByte();
        // The byte written by putKind is used as an index into KeyCodec.registry, so it must be a
        // valid index there.
        return KeyCodec.registry[at];
    }

    @Override
    public void putBlock(PageMeta b) {
        // The offset is written as a long and then the size as an int, the order getBlock reads
        // them in.
        this.ensureCapacity(FieldSizes.LEN_LONG + FieldSizes.LEN_INT);
        this.buffer.putLong(b.offset);
        this.buffer.putInt(b.size);
    }

    @Override
    public PageMeta getBlock() {
        return PageMeta.of(this.getLong(), this.getInt());
    }

    public Integer readFrom(long offset, IBStream stream) {
        // Reads LEN_INT raw bytes from the stream at the given file offset into the array at the
        // current position, then decodes them with getInt; returns null when fewer bytes arrive.
        this.ensureCapacity(FieldSizes.LEN_INT);
        int len = stream.Read(offset, this.buffer.array(), this.getPosition(), FieldSizes.LEN_INT);
        if (len == FieldSizes.LEN_INT) {
            return this.getInt();
        }
        return null;
    }

    /**
     * Writes a big-endian long into any array at the given index, without a stream.
     */
    public static void writeLongAt(long value, byte[] buf, int position) {
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        buffer.position(position);
        buffer.putLong(value);
    }

}
