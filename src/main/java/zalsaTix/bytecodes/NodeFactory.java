package zalsaTix.bytecodes;

/**
 * Builds the immutable nodes of a query tree.
 */
public final class NodeFactory {

	public static class Node {
		public final NodeType type;
		public final Node[] children;

		Node(NodeType type, Node[] children) {
			this.type = type;
			this.children = children;
		}

		/**
		 * This node when it is a constant holding a c, else null.
		 */
		public Node asValue(Class<?> c) {
			// A plain node never matches; only ValueNode overrides this.
			return null;
		}
	}

	public static final class ValueNode extends Node {
		public final Object value;

		ValueNode(Object value) {
			// A constant is a leaf, with an empty child array.
			super(NodeType.Constant, new Node[0]);
			this.value = value;
		}

		@Override
		public Node asValue(Class<?> c) {
			// A null value never matches, since isInstance(null) is false.
			return c.isInstance(value) ? this : null;
		}
	}

	public Node node(NodeType type, Node... children) {
		return new Node(type, children);
	}

	public ValueNode constant(Object value) {
		return new ValueNode(value);
	}
}
