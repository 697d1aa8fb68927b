package zalsaTix.bytecodes;

/**
 * Three-way ordering contract used for sorting and searches.
 */
public interface Comparer<T>
{
        /**
         * @return less than, equal to, or greater than the rhs
         */
        public int compare(T lhs, T rhs);
}
