package zalsaTix.bytecodes;

/**
 * Similar to {@link java.util.function.Function} 
 * 
 *
 * @param <X>      type of the input
 * @param <Result> type of the result
 */
public abstract class Transform<X, Result> {

    
    /**
     * Applies this transform to the given input.
     *
     * @return a result
     */
    public abstract Result apply(X x);

}
