package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IFunction;

/**
 * A function the caller passed as a query argument.
 */
public final class ArgsFunction implements IFunction {
	private final IFunction function;

	public ArgsFunction(IFunction function) {
		this.function = function;
	}

	@Override
	public Object execute(int depth, Object[] parameters) {
		// Depth and parameters pass through unchanged.
		return function.execute(depth, parameters);
	}
}
