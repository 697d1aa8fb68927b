package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

/**
 * The write view of a big-endian buffer. getLimit is the current write position, so it counts the
 * bytes written, and toArray returns the whole backing array.
 */
public interface ByteWriter {
	int getPosition();

	void setPosition(int value);

	int getLimit();

	/**
	 * The array may run past getLimit; only the first getLimit bytes were written.
	 */
	byte[] toArray();

	void ensureCapacity(int extra);

	void putDouble(double value);

	void putFloat(float value);

	void putBoolean(boolean value);

	void putByte(byte value);

	void putChar(char value);

	void putShort(short value);

	void putInt(int value);

	void putLong(long value);

	void putBytes(byte[] data);

	void putBytesRange(byte[] data, int offset, int length);

	void putShorts(short[] shorts, int shortOfs, int shortLen);

	void putString(String s);

	void putUUID(UUID id);

	void putDate(Date dt);

	void putBigInteger(BigInteger b);

	void putBigDecimal(BigDecimal b);

	/**
	 * Writes the flag and returns it, so a caller can write a payload only when it is false.
	 */
	boolean putBooleanChain(boolean v);

	void putKind(KeyCodec at);

	void putBlock(PageMeta b);
}
