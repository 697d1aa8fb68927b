/*
 * Reads and builds query expression trees made by NodeFactory, with one nested class per NodeType.
 * Each constructor unpacks a node's children by position into fields, and the static create
 * methods build nodes with the matching child layout, so readers and builders must agree on those
 * positions. A constructor given the wrong type logs Logger.typeMismatch and then still reads the
 * children. Builders send malformed input to Errors.fail or Logger.invalidName. ParamNode.bindArgs
 * rewrites a finished tree, putting argument values in place of Param nodes.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IFunction;
import zalsaTix.bytecodes.NodeFactory.Node;
import zalsaTix.bytecodes.NodeFactory.ValueNode;

public abstract class QueryNodes {
	public final static class ProjectionNode {
		public static final String ALL = "*";
		public final Node node;

		public ProjectionNode(Node node) {
			// A wrong type is logged but not rejected, and the first child is still taken as the
			// projected expression.
			if (node.type != NodeType.Projection) {
				Logger.typeMismatch.write(NodeType.Projection, node.type);
			}
			this.node = node.children[0];

		}

		/**
		 * ExprTranslator translates the expression before it is wrapped, so the Projection's child
		 * is the translated tree rather than aexpr.
		 */
		public static Node build(NodeFactory factory, Node aexpr, BuildSettings settings) {
			ExprTranslator lq = new ExprTranslator(factory, aexpr, settings);
			Node expr = lq.translate();
			return factory.node(NodeType.Projection, expr);
		}

	}

	public final static class NamedValueNode {
		public final String name;
		public final Node value;
		/**
		 * Null when no direction was given; create stores it as a constant either way.
		 */
		public final Boolean flag;

		public NamedValueNode(String name, Node value, Boolean flag) {
			this.name = name;
			this.value = value;
			this.flag = flag;
		}

		public NamedValueNode(String name, Node value) {
			this(name, value, null);
		}

		public NamedValueNode(Node node) {
			if (node.type != NodeType.NamedValue) {
				Logger.typeMismatch.write(NodeType.NamedValue, node.type);
			}
			// Children are the name constant, the value node and the flag constant, in the order
			// create builds them.
			this.name = (String) ((ValueNode) node.children[0]).value;
			this.value = node.children[1];
			this.flag = (Boolean) ((ValueNode) node.children[2]).value;
		}

		public Node toNode(NodeFactory factory) {
			return create(factory, name, value, flag);
		}

		public static Node create(NodeFactory factory, String name, Node value) {
			return create(factory, name, value, null);
		}

		public static Node create(NodeFactory factory, String name, Node value, Boolean direction) {
			return factory.node(NodeType.NamedValue, factory.constant(name), value, factory.constant(direction));
		}

	}

	public final static class ColumnsNode {
		public String name;
		public NamedValueNode[] fields;

		public ColumnsNode(Node node) {
			if (node.type != NodeType.Columns) {
				Logger.typeMismatch.write(NodeType.Columns, node.type);
			}

			// Child 0 is the name constant and the rest are NamedValue nodes. A node with no
			// children, such as one from createEmpty, leaves both name and fields null, and a node
			// holding only the name leaves fields null.
			if (node.children.length > 0) {
				ValueNode name = (ValueNode) node.children[0];
				if (name != null) {
					this.name = (String) name.value;
				} else {
					this.name = null;
				}
			}
			if (node.children.length > 1) {
				fields = new NamedValueNode[node.children.length - 1];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = new NamedValueNode(node.children[1 + i]);
				}
			} else {
				fields = null;
			}
		}

		/**
		 * At least one field is required, and null or empty fields reach Errors.fail. The name
		 * constant goes first, so two fields give a node with three children.
		 */
		public static Node create(NodeFactory factory, String name, NamedValueNode... fields) {
			Node[] cfields = null;
			if (fields != null && fields.length > 0) {
				cfields = new Node[fields.length];
				for (int i = 0; i < cfields.length; i++) {
					cfields[i] = fields[i].toNode(factory);
				}
			}
			if (cfields == null) {
				return (Node) Errors.fail();
			}
			return factory.node(NodeType.Columns, ArrayUtil.combine(new Node[] { factory.constant(name) }, cfields));
		}

		public static Node createEmpty(NodeFactory factory) {
			return factory.node(NodeType.Columns, new Node[0]);
		}

	}

	public final static class ConditionNode {
		public ConditionNode(Node node) {

			if (node.type != NodeType.Condition) {
				Logger.typeMismatch.write(NodeType.Condition, node.type);
			}
			// The layout is target, condition columns, operands and extra Columns, in the order
			// createFull builds it.
			this.target = node.children[0];
			this.column = node.children[1];
			this.operand = node.children[2];
			this.extra = node.children[3];

		}

		/**
		 * Builds a condition for a bare target, with no columns and no operands.
		 */
		private static Node withEmptyClause(NodeFactory factory, Node target) {
			return create(factory, target, createEmpty(factory), factory.node(NodeType.ConditionOperands, new Node[0]));
		}

		public static Node createFromName(NodeFactory factory, String name) {
			// A name containing a space is refused, and whatever Logger.invalidName returns is
			// passed back in place of a node.
			if (name.contains(" ")) {
				return (Node) Logger.invalidName.write(name);
			}
			return withEmptyClause(factory, factory.constant(name));

		}

		public static Node createFrom(NodeFactory factory, Node node, Node extra) {
			ConditionNode cn = new ConditionNode(node);
			return createFull(factory, cn.target, cn.column, cn.operand, extra);
		}

		public static Node createEmpty(NodeFactory factory) {
			return factory.node(NodeType.ConditionColumns, new Node[0]);
		}

		public static Node create(NodeFactory factory, Node target, Node column, Node operand) {
			return createFull(factory, target, column, operand, null);
		}

		/**
		 * Each part is checked before the node is built: the target must be a ValueNode and the
		 * other three must have their fixed types, or Errors.fail is reached. A null extra becomes
		 * an empty Columns node, so every Condition built here has four children.
		 */
		public static Node createFull(NodeFactory factory, Node target, Node column, Node operand, Node extra) {
			if (extra == null) {
				extra = ColumnsNode.createEmpty(factory);
			}

			if (!(target instanceof ValueNode) || column.type != NodeType.ConditionColumns
					|| operand.type != NodeType.ConditionOperands || extra.type != NodeType.Columns) {
				return (Node) Errors.fail();
			}

			return factory.node(NodeType.Condition, target, column, operand, extra);
		}

		/**
		 * Appends the added node to the existing operands. Only Bool, Unary and LongRange are
		 * accepted, and Param is rejected. The result gets an empty Columns extra rather than this
		 * node's extra.
		 */
		public static Node addOperand(NodeFactory factory, Node node, Node added) {

			if (node.type != NodeType.Condition) {
				Logger.typeMismatch.write(NodeType.Condition, node.type);
			}
			if (added.type == NodeType.Param) {
				return (Node) Errors.fail();
			}
			if (added.type != NodeType.Bool && added.type != NodeType.Unary && added.type != NodeType.LongRange) {
				return (Node) Errors.fail();
			}
			Node target = node.children[0];
			Node column = node.children[1];
			Node operand = node.children[2];
			return create(factory, target, column,
					factory.node(NodeType.ConditionOperands, ArrayUtil.combine(operand.children,
							new Node[] { added })));
		}

		/**
		 * Appends each direct operand whose type equals the given one, in operand order; operands
		 * nested deeper are not searched.
		 */
		public void collectChildren(NodeType type, SimpleList<Node> list) {
			Node[] operands = operand.children;
			for (int i = 0; i < operands.length; i++) {
				if (operands[i].type == type) {
					list.add(operands[i]);
				}
			}
		}

		public Node target;
		public Node column;
		public Node operand;
		public Node extra;
	}

	public final static class FunctionCallNode {

		public FunctionCallNode(Node node) {
			if (node.type != NodeType.FunctionCall) {
				Logger.typeMismatch.write(NodeType.FunctionCall, node.type);
			}
			// Child 0 must be a ValueNode holding the function, and the remaining children are
			// copied into args, so a call node with three children has two args.
			this.function = (IFunction) ((ValueNode) node.children[0]).value;
			this.args = new Node[node.children.length - 1];

			ArrayCopy.arraycopy(node.children, 1, this.args, 0, this.args.length);

		}

		public final IFunction function;
		public final Node[] args;// sub Node

		public static Node create(NodeFactory factory, Node param, Node... args) {
			// The callee may be a Param node or a node whose value is an IFunction; anything else
			// reaches Errors.fail.
			if (param.type != NodeType.Param && ((ValueNode) param.asValue(IFunction.class)) == null) {
				return (Node) Errors.fail();
			}
			return factory.node(NodeType.FunctionCall, ArrayUtil.combine(new Node[] { param }, args));
		}

	}

	public final static class BinaryNode {

		public BinaryNode(Node node) {
			// A binary type is kept as op. Any other type is logged and gives op None with both
			// sides null.
			if (node.type.isBinary()) {
				left = node.children[0];
				right = node.children[1];
				op = node.type;
			} else {
				op = NodeType.None;

				right = left = null;
				Logger.typeMismatch.write("ET.*", node.type);
			}
		}

		public final Node left;
		public final Node right;
		public final NodeType op;

		/**
		 * Only the operator type is taken from template; left and right become its new children.
		 */
		public static Node create(NodeFactory factory, Node template, Node left, Node right) {
			if (template.type.isBinary()) {
				return factory.node(template.type, left, right);
			}
			return (Node) Errors.fail();
		}

		public static <T> Node createWithValue(NodeFactory factory, Node target, NodeType type,
				T value) {
			// Wraps value in a constant node and builds the binary node from target and that
			// constant.
			return createWithNode(factory, target, type, factory.constant(value));
		}

		public static Node createWithNode(NodeFactory factory, Node target,
				NodeType type, Node node) {

			if (!type.isBinary()) {
				Errors.fail();
			}
			return factory.node(type, target, node);
		}

	}

	public final static class NameNode {

		public NameNode(Node node) {

			if (node.type != NodeType.Name) {
				Logger.typeMismatch.write(NodeType.Name, node.type);
			}
			this.name = (String) ((ValueNode) node.children[0]).value;
		}

		public final String name;

		/**
		 * Reads the name without the type check that the constructor does.
		 */
		public static String getName(Node name) {
			return (String) ((ValueNode) name.children[0]).value;
		}

		public static Node create(NodeFactory factory, String name) {
			if (name.contains(" ")) {
				return (Node) Logger.invalidName.write(name);
			}
			ValueNode vName = factory.constant(name);
			return factory.node(NodeType.Name, vName);
		}
	}

	public final static class IntNode {
		public IntNode(Node node) {
			if (node.type != NodeType.Int) {
				Logger.typeMismatch.write(NodeType.Int, node.type);
			}
			this.value = (Integer) ((ValueNode) node.children[0]).value;
		}

		public final static int NONE = -1;
		public final int value;

		/**
		 * Reads the Integer without a type check; a child that is not an Integer fails on the
		 * cast.
		 */
		public static int getValue(Node value) {
			return (Integer) ((ValueNode) value.children[0]).value;
		}

		public static Node create(NodeFactory factory, int value) {
			ValueNode cvalue = factory.constant(value);
			return factory.node(NodeType.Int, cvalue);
		}
	}

	public final static class UnaryNode {

		public UnaryNode(Node node) {
			if (node.type != NodeType.Unary) {
				Logger.typeMismatch.write(NodeType.Unary, node.type);
			}
			operand = node.children[0];
		}

		public final Node operand;

		public static Node create(NodeFactory factory, Node operand) {

			return factory.node(NodeType.Unary, operand);
		}
	}

	public final static class BoolNode {

		public BoolNode(Node node) {
			if (node.type != NodeType.Bool) {
				Logger.typeMismatch.write(NodeType.Bool, node.type);
			}

			this.operand = node.children[0];
			// Child 1 is the Boolean constant that create stores; a null there throws on unboxing
			// into the boolean field.
			this.flag = (Boolean) ((ValueNode) node.children[1]).value;

		}

		/**
		 * Builds the view directly from its parts, without a node.
		 */
		public BoolNode(Node operand, boolean flag) {

			this.operand = operand;
			this.flag = flag;
		}

		public final Node operand;
		public final boolean flag;

		public static Node create(NodeFactory factory, Node operand, boolean flag) {

			return factory.node(NodeType.Bool, operand, factory.constant(flag));
		}
	}
	public final static class LongRangeNode {
		public LongRangeNode(Node node) {

			if (node.type != NodeType.LongRange) {
				Logger.typeMismatch.write(NodeType.LongRange, node.type);
			}

			// Any Number is taken, so a bound Integer reads as well as a Long.
			this.from = ((Number) ((ValueNode) node.children[0]).value).longValue();
			this.to = ((Number) ((ValueNode) node.children[1]).value).longValue();

		}

		public final long from;
		public final long to;

		public static Node create(NodeFactory factory, Node m, Node m2) {
			// A null upper bound becomes the long constant -1. For the constructor to read the
			// range, both children must be ValueNodes holding numbers.
			if (m2 == null) {
				m2 = factory.constant((long) -1);
			}

			return factory.node(NodeType.LongRange, m, m2);
		}
	}

	public final static class ParamNode {
		public String name;

		public static Node create(NodeFactory factory, String name) {
			ValueNode cname = factory.constant(name);
			return factory.node(NodeType.Param, cname);
		}

		public ParamNode(Node node) {
			if (node.type != NodeType.Param) {
				Logger.typeMismatch.write(NodeType.Param, node.type);
			}
			this.name = (String) ((ValueNode) node.children[0]).value;
		}

		/**
		 * Replaces each Param node in columns with a constant of the argument its name indexes, so
		 * name "2" takes args[2]. The name must parse as a decimal int inside the bounds of args,
		 * or Integer.parseInt or the array access throws. IFunction arguments are wrapped in
		 * ArgsFunction first. The transform returns null for every other node type.
		 */
		public static Node bindArgs(final NodeFactory factory, Node columns, final Object[] args) {
			return TreeRewriter.rewrite(columns,new Transform<Node, Node>(){
				@Override
				public Node apply(Node c) {
					if (c.type == NodeType.Param) {
						ParamNode pParam = new ParamNode(c);
						Object v = args[Integer.parseInt(pParam.name)];
						if (v instanceof IFunction) {
							ArgsFunction fc = new ArgsFunction(
									(IFunction) v);
							return factory.constant(fc);
						}

						return factory.constant(v);
					}

					return null;
				}});
		}
	}

	public final static class ConvertNode {
		public static <T> Node create(Class<T> type, NodeFactory factory, Node node) {

			// The wrapped node must be a Projection; any other type is logged and wrapped anyway.
			if (node.type != NodeType.Projection) {
				Logger.typeMismatch.write(NodeType.Projection, node.type);
			}

			ValueNode ctype = factory.constant(type);
			return factory.node(NodeType.Convert, ctype, node);

		}

		public ConvertNode(Node node) {
			if (node.type != NodeType.Convert) {
				Logger.typeMismatch.write(NodeType.Convert, node.type);
			}

			// Child 0 holds the target Class and child 1 the projection, in the order create puts
			// them.
			this.value = node.children[1];
			this.type = (Class<?>) ((ValueNode) node.children[0]).value;

		}

		public final Class<?> type;

		public final Node value;

	}

}
