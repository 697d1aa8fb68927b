package zalsaTix.bytecodes;

/**
 * Query node types. A binary node's own type is its operator, and only the operators are
 * binary.
 */
public enum NodeType {
	Projection, NamedValue, Columns, Condition, ConditionColumns, ConditionOperands, FunctionCall, Param, None,
	Name, Int, Unary, Bool, LongRange, Convert, Constant,
	/**
	 * Only these eight are built with true; every other type is not binary.
	 */
	Eq(true), Ne(true), Lt(true), Le(true), Gt(true), Ge(true), And(true), Or(true);

	private final boolean binary;

	NodeType() {
		this(false);
	}

	NodeType(boolean binary) {
		this.binary = binary;
	}

	public boolean isBinary() {
		return binary;
	}
}
