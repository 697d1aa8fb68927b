/*
 * Converts values between numeric types, or to String, for field types that may be primitive:
 * boxed maps a primitive to its wrapper so that convert can test the target with isInstance.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class TypeConverter {
	/**
	 * Converts a number to another number type, or any value to String; other values must
	 * already be of the target type.
	 */
	public static Object convert(Object value, Class<?> target) {
		Class<?> t = boxed(target);
		// Null and values already of the boxed target pass through unchanged, so convert(5,
		// int.class) returns the same Integer.
		if (value == null || t.isInstance(value)) {
			return value;
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			// Narrowing keeps only the low bits, so the Long 4294967297 becomes the int 1.
			if (t == Integer.class) {
				return n.intValue();
			} else if (t == Long.class) {
				return n.longValue();
			} else if (t == Double.class) {
				return n.doubleValue();
			} else if (t == Float.class) {
				return n.floatValue();
			} else if (t == Short.class) {
				return n.shortValue();
			} else if (t == Byte.class) {
				return n.byteValue();
			} else if (t == BigDecimal.class) {
				// Going through toString keeps the decimal text, so the Double 0.1 becomes
				// BigDecimal 0.1 rather than its full binary expansion.
				return new BigDecimal(n.toString());
			} else if (t == BigInteger.class) {
				// toBigInteger drops the fraction, so 2.9 gives 2.
				return new BigDecimal(n.toString()).toBigInteger();
			}
		}
		// Any value, numbers included, can become a String, so convert(7, String.class) gives "7".
		if (t == String.class) {
			return value.toString();
		}
		return Errors.fail("cannot convert " + value.getClass().getName() + " to " + t.getName());
	}

	/**
	 * The wrapper class of a primitive type; any other class unchanged.
	 */
	public static Class<?> boxed(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}
}
