package zalsaTix.bytecodes;

public abstract class OrderComparator<T> implements Comparer<T> {
		/**
		 * Compares its two arguments for order. Returns a negative integer, zero, or a
		 * positive integer as the first argument is less than, equal to, or greater than
		 * the second.
		 */
	    @Override
		public abstract int compare(T o1, T o2);

	    /**
	     * Explicit comparisons avoid the overflow that subtracting a from b can cause.
	     */
	    public static int compareLongs(long a, long b){
	    	if(a > b ){
    			return 1;
    		}
    		if(a == b){
    			return 0;
    		}
    		return -1;
	    }

	    // Comparing comparators is not supported.
		@Override
		public boolean equals(Object obj) {
			// Always fails.
			return (Boolean) Errors.fail();
		}
}
