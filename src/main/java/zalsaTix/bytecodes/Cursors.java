/*
 * Runs a compiled query by brute force. Every record of the named table's primary index is scanned
 * and kept only if each Bool condition node evaluates to true against the row as a Local. The kept
 * records are then sorted by the order columns and cut by the LongRange nodes. eval interprets the
 * node tree recursively, and test counts only Boolean.TRUE as a pass. The chosen records go to a
 * TableCursor typed by the query's result type.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.Local;
import zalsaTix.bytecodes.NodeFactory.Node;
import zalsaTix.bytecodes.NodeFactory.ValueNode;
import zalsaTix.bytecodes.QueryNodes.BinaryNode;
import zalsaTix.bytecodes.QueryNodes.BoolNode;
import zalsaTix.bytecodes.QueryNodes.ColumnsNode;
import zalsaTix.bytecodes.QueryNodes.ConditionNode;
import zalsaTix.bytecodes.QueryNodes.ConvertNode;
import zalsaTix.bytecodes.QueryNodes.FunctionCallNode;
import zalsaTix.bytecodes.QueryNodes.IntNode;
import zalsaTix.bytecodes.QueryNodes.LongRangeNode;
import zalsaTix.bytecodes.QueryNodes.NameNode;
import zalsaTix.bytecodes.QueryNodes.NamedValueNode;
import zalsaTix.bytecodes.QueryNodes.ProjectionNode;
import zalsaTix.bytecodes.QueryNodes.UnaryNode;

/**
 * Runs a compiled query: scans the table's primary index, keeps the records that meet every
 * condition, sorts them by the order given and cuts the range.
 */
public final class Cursors {

	@SuppressWarnings("unchecked")
	public static <V> CursorSource<V> open(Transaction tx, ArgumentBase arg, int limit, boolean matchLocal) {
		ConvertNode convert = new ConvertNode(arg.query);
		ConditionNode cn = new ConditionNode(new ProjectionNode(convert.value).node);
		// The condition's target is a constant node holding the table name. A table absent from
		// the snapshot fails through Logger.Missing.
		String table = (String) ((ValueNode) cn.target).value;
		Maybe<TableRecord> record = tx.getSnapshot().lookup(table);
		if (!record.present) {
			return Logger.Missing.fail(new Object[] { table });
		}
		SimpleList<Node> conditions = new SimpleList<Node>();
		// Only Bool nodes are treated as filters, and only LongRange nodes as range cuts.
		cn.collectChildren(NodeType.Bool, conditions);
		SimpleList<Node> ranges = new SimpleList<Node>();
		cn.collectChildren(NodeType.LongRange, ranges);
		final NamedValueNode[] order = new ColumnsNode(cn.extra).fields;

		SimpleList<RecordRef> rows = new SimpleList<RecordRef>();
		for (RecordRef ref : CursorIterable.wrap(tx.getTable(record.value.getTableDef().name).scan(false))) {
			boolean keep = true;
			for (int i = 0; i < conditions.size() && keep; i++) {
				// Conditions stop at the first false, and each test decodes the record again as a
				// Local.
				keep = test(conditions.get(i), ref.get(Local.class, tx, false), 0);
			}
			if (keep) {
				rows.add(ref);
			}
		}
		// A null field list means there is no order clause, so scan order stands.
		if (order != null) {
			rows.sort(new OrderComparator<RecordRef>() {
				@Override
				public int compare(RecordRef a, RecordRef b) {
					for (NamedValueNode key : order) {
						int c = compareValues(eval(key.value, a.get(Local.class, tx, false), 0),
								eval(key.value, b.get(Local.class, tx, false), 0));
						if (c != 0) {
							// A true flag on an order key reverses its comparison, as for desc.
							// Later keys only break ties.
							return Boolean.TRUE.equals(key.flag) ? -c : c;
						}
					}
					return 0;
				}
			});
		}
		// Ranges compose: their offsets add up, and the smallest non-negative count wins, starting
		// from the limit argument. For example, limit -1 with a range of from 2 and to 5 gives the
		// rows at indexes 2 through 6.
		long from = 0;
		long count = limit;
		for (Node r : ranges) {
			LongRangeNode range = new LongRangeNode(r);
			from += range.from;
			if (range.to >= 0 && (count < 0 || range.to < count)) {
				count = range.to;
			}
		}
		SimpleList<RecordRef> result = new SimpleList<RecordRef>();
		// A negative count means no limit, so every row from the offset on is returned.
		for (long i = from; i < rows.size() && (count < 0 || i < from + count); i++) {
			result.add(rows.get((int) i));
		}
		return new TableCursor<V>((Class<V>) convert.type, tx, result, matchLocal);
	}

	private static boolean test(Node node, Local row, int depth) {
		return Boolean.TRUE.equals(eval(node, row, depth));
	}

	/**
	 * A missing field sorts before every value.
	 */
	private static int compareValues(Object a, Object b) {
		if (a == FNoneObject.Value || b == FNoneObject.Value) {
			// Two missing fields compare equal, so the next order key decides.
			return a == b ? 0 : a == FNoneObject.Value ? -1 : 1;
		}
		return ValueUtil.compare(a, b);
	}

	private static Object eval(Node node, Local row, int depth) {
		switch (node.type) {
		case Constant:
			return ((ValueNode) node).value;
		case Name:
			return ByteTool.BGetValue(row, new NameNode(node).name);
		case Int:
			return new IntNode(node).value;
		case Unary:
			// Unary negates its operand's truth, and a non-Boolean result counts as false.
			return !test(new UnaryNode(node).operand, row, depth);
		case Bool:
			BoolNode bool = new BoolNode(node);
			// A Bool node passes when its operand's truth equals flag, so a false flag inverts the
			// operand.
			return test(bool.operand, row, depth) == bool.flag;
		case FunctionCall:
			FunctionCallNode call = new FunctionCallNode(node);
			Object[] args = new Object[call.args.length];
			for (int i = 0; i < args.length; i++) {
				args[i] = eval(call.args[i], row, depth + 1);
			}
			// Arguments are evaluated one level deeper, while the function receives the caller's
			// depth.
			return call.function.execute(depth, args);
		default:
			BinaryNode b = new BinaryNode(node);
			if (b.op == NodeType.And) {
				// And and Or short-circuit, so the right side is skipped when the left side
				// decides.
				return test(b.left, row, depth) && test(b.right, row, depth);
			}
			if (b.op == NodeType.Or) {
				return test(b.left, row, depth) || test(b.right, row, depth);
			}
			Object left = eval(b.left, row, depth);
			Object right = eval(b.right, row, depth);
			// A comparison with a missing field is false.
			if (left == FNoneObject.Value || right == FNoneObject.Value) {
				return false;
			}
			int c = ValueUtil.compare(left, right);
			switch (b.op) {
			case Eq:
				return c == 0;
			case Ne:
				return c != 0;
			case Lt:
				return c < 0;
			case Le:
				return c <= 0;
			case Gt:
				return c > 0;
			default:
				// Any other operator falls through to greater-or-equal.
				return c >= 0;
			}
		}
	}
}
