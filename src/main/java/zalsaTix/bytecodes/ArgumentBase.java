package zalsaTix.bytecodes;

import zalsaTix.bytecodes.NodeFactory.Node;
import zalsaTix.bytecodes.QueryNodes.ConvertNode;
import zalsaTix.bytecodes.QueryNodes.ParamNode;
import zalsaTix.bytecodes.QueryNodes.ProjectionNode;

/**
 * A compiled query: the text parsed, projected to the result type and bound to its arguments.
 */
public final class ArgumentBase {
	final Node query;

	/**
	 * The steps run in a fixed order: parse, project, convert to the result type, and bind the
	 * arguments last, against the converted tree.
	 */
	public ArgumentBase(String ql, Object[] args, Class<?> type) {
		NodeFactory factory = new NodeFactory();
		Node projection = ProjectionNode.build(factory, QueryParser.parse(factory, ql), new BuildSettings());
		query = ParamNode.bindArgs(factory, ConvertNode.create(type, factory, projection), args);
	}
}
