/*
 * Byte widths for fixed-size fields and reserved sizes for BigInteger, BigDecimal and String
 * values.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;

public class FieldSizes {
	public static final int LEN_TINY = 1;
	public static final int LEN_BYTE = 1;
	public static final int LEN_FLAG = 1;
	public static final int LEN_SHORT = 2;
	public static final int LEN_SHORT_ALT = 2;
	public static final int LEN_INT = 4;

	public static final int LEN_LONG = 8;

	public static final int LEN_FLOAT = 4;
	public static final int LEN_DOUBLE = 8;

	public static final int LEN_MARK = 1;

	public static final int STRING_CHUNK = 16;
	private static final int STRING_MAX = 32;

	/**
	 * Gives two bytes per char plus a 4-byte int prefix. For example, 32 chars gives 32*2+4 = 68.
	 * A count below 1 fails.
	 */
	public static int lengthOf(int substrShort) {
		if (substrShort < 1)
			return (Integer) Errors.fail();
		return substrShort * 2 + LEN_INT;
	}

	/**
	 * Matches the class exactly. BigInteger and BigDecimal reserve 32, String reserves
	 * lengthOf(32) = 68, and any other class fails.
	 */
	public static int sizeOf(Class<?> compType) {

		if (compType == BigInteger.class) {
			return STRING_MAX;
		}

		if (compType == BigDecimal.class) {
			return STRING_MAX;
		}

		if (compType == String.class) {
			return lengthOf(STRING_MAX);
		}

		return (Integer) Errors.fail();
	}
}
