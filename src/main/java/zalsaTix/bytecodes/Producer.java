package zalsaTix.bytecodes;

/**
 * Similar to {@link java.util.function.Supplier} 
 * 
 *
 * @param <Result> type of the result
 */
public abstract class Producer<Result> {

    /**
     * Gets a result.
     *
     * @return a result
     */
    public abstract Result get();

}
