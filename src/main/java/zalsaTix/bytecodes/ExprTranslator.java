package zalsaTix.bytecodes;

import zalsaTix.bytecodes.NodeFactory.Node;

/**
 * Checks that a parsed query is a Condition in the layout the typed views read, and gives it as
 * the projected expression.
 */
public final class ExprTranslator {
	private final Node aexpr;

	public ExprTranslator(NodeFactory factory, Node aexpr, BuildSettings settings) {
		this.aexpr = aexpr;
	}

	public Node translate() {
		// Built only for its check; the instance is discarded.
		new QueryNodes.ConditionNode(aexpr);
		return aexpr;
	}
}
