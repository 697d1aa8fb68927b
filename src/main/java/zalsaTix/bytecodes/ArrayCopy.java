/*
 * Thin wrappers around System.arraycopy for byte and object arrays, plus copyOf, which widens a
 * byte array.
 */
package zalsaTix.bytecodes;

public final class ArrayCopy
{
        public static void arraycopy(byte[] fromBuffer, int bufferStartPos, byte[] toBuffer, int position, int copysize)
        {
                System.arraycopy(fromBuffer, bufferStartPos, toBuffer, position, copysize);
        }

        public static <T> void arraycopy(T[] fromBuffer, int bufferStartPos, T[] toBuffer, int position, int copysize)
        {
                System.arraycopy(fromBuffer, bufferStartPos, toBuffer, position, copysize);
        }

        public static byte[] copyOf(byte[] src, int len)
        {
                // len must be at least src.length or the copy throws; bytes past src.length stay
                // zero, so copying 3 bytes with len 8 leaves five zero bytes.
                var data = new byte[len];
                ArrayCopy.arraycopy(src, 0, data, 0, src.length);
                return data;
        }
}
