/*
 * Declares the typed reads a codec makes from a page buffer: primitives, strings, library value
 * types, KeyCodec tags and PageMeta addresses, from a position that can be read and set.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

/**
 * The read view of a big-endian buffer.
 */
public interface PageReader {
	int getPosition();

	void setPosition(int value);

	double getDouble();

	float getFloat();

	boolean getBoolean();

	byte getByte();

	char getChar();

	short getShort();

	int getInt();

	long getLong();

	void getBytesInto(byte[] data, int offset, int length);

	int getShorts(short[] shorts, int shortsOfs);

	byte[] getBytes(int length);

	String getString();

	UUID getUUID();

	Date getDate();

	BigInteger getBigInteger();

	BigDecimal getBigDecimal();

	boolean isTrue();

	KeyCodec getKind();

	PageMeta getBlock();
}
