/*
 * Single-method contract for anything that can be told to flush.
 */
package zalsaTix.bytecodes;

public interface Flushable
{
        void flush();
}
