/*
 * Parses query text by recursive descent. next keeps one token of lookahead, accept and expect
 * consume it case-insensitively, and query, or, and, test, value and bound each build one grammar
 * level through NodeFactory and the QueryNodes helpers. The current token and the parameter
 * counter are state that every level shares, so one instance parses one string once. Any
 * unexpected token ends parsing through error.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.NodeFactory.Node;
import zalsaTix.bytecodes.QueryNodes.BoolNode;
import zalsaTix.bytecodes.QueryNodes.ColumnsNode;
import zalsaTix.bytecodes.QueryNodes.ConditionNode;
import zalsaTix.bytecodes.QueryNodes.FunctionCallNode;
import zalsaTix.bytecodes.QueryNodes.IntNode;
import zalsaTix.bytecodes.QueryNodes.LongRangeNode;
import zalsaTix.bytecodes.QueryNodes.NameNode;
import zalsaTix.bytecodes.QueryNodes.NamedValueNode;
import zalsaTix.bytecodes.QueryNodes.ParamNode;
import zalsaTix.bytecodes.QueryNodes.UnaryNode;

/**
 * Parses query text into a Condition tree:
 *
 * <pre>
 * query := 'from' TABLE ['where' cond] ['order' 'by' key {',' key}] ['limit' bound [',' bound]]
 * cond  := conj {'|' conj}        conj := test {'&amp;' test}
 * test  := '!' test | value [('==' | '!=' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=') value]
 * value := NAME | INT | '?' | '?' '(' [value {',' value}] ')' | '(' cond ')'
 * key   := NAME ['asc' | 'desc']   bound := INT | '?'
 * </pre>
 *
 * Each '?' is a parameter, numbered from 0 in textual order. "limit n" takes the first n rows,
 * "limit m, n" skips m rows and takes n.
 */
public final class QueryParser {
	/**
	 * COMPARISONS[i] is the node type for OPERATORS[i]; the two arrays must stay aligned.
	 */
	private static final String[] OPERATORS = { "==", "!=", "<=", ">=", "<", ">" };
	private static final NodeType[] COMPARISONS = { NodeType.Eq, NodeType.Ne, NodeType.Le, NodeType.Ge, NodeType.Lt,
			NodeType.Gt };

	private final NodeFactory f;
	private final String text;
	private int pos = 0;
	/**
	 * value and bound share this counter, so the '?' marks are numbered in the order they appear.
	 */
	private int params = 0;
	private String token;

	private QueryParser(NodeFactory factory, String text) {
		this.f = factory;
		this.text = text;
		next();
	}

	public static Node parse(NodeFactory factory, String ql) {
		return new QueryParser(factory, ql).query();
	}

	private Node query() {
		expect("from");
		Node cond = ConditionNode.createFromName(f, name());
		if (accept("where")) {
			cond = ConditionNode.addOperand(f, cond, BoolNode.create(f, or(), true));
		}
		Node order = null;
		if (accept("order")) {
			expect("by");
			SimpleList<NamedValueNode> keys = new SimpleList<NamedValueNode>();
			do {
				String key = name();
				Boolean desc = accept("desc") ? Boolean.TRUE : accept("asc") ? Boolean.FALSE : null;
				keys.add(new NamedValueNode(key, NameNode.create(f, key), desc));
			} while (accept(","));
			order = ColumnsNode.create(f, null, keys.toArray(NamedValueNode.class));
		}
		if (accept("limit")) {
			Node first = bound();
			// "limit 10" gives the range 0 to 10; "limit 5, 10" gives 5 to 10.
			Node range = accept(",") ? LongRangeNode.create(f, first, bound())
					: LongRangeNode.create(f, f.constant(0L), first);
			cond = ConditionNode.addOperand(f, cond, range);
		}
		// addOperand drops the order, so it is attached last.
		if (order != null) {
			cond = ConditionNode.createFrom(f, cond, order);
		}
		// For "from t where a < b < c" the second '<' is still the token here, so the query is
		// rejected.
		if (token != null) {
			error("end of query");
		}
		return cond;
	}

	private Node or() {
		Node left = and();
		while (accept("|")) {
			// Left-associative, and & binds tighter: "a | b & c" becomes Or(a, And(b, c)).
			left = f.node(NodeType.Or, left, and());
		}
		return left;
	}

	private Node and() {
		Node left = test();
		while (accept("&")) {
			left = f.node(NodeType.And, left, test());
		}
		return left;
	}

	private Node test() {
		if (accept("!")) {
			return UnaryNode.create(f, test());
		}
		Node left = value();
		// Only one comparison is taken, so comparisons do not chain.
		for (int i = 0; i < OPERATORS.length; i++) {
			if (accept(OPERATORS[i])) {
				return f.node(COMPARISONS[i], left, value());
			}
		}
		return left;
	}

	private Node value() {
		if (accept("(")) {
			Node inner = or();
			expect(")");
			return inner;
		}
		if (accept("?")) {
			// The function's parameter takes its number before its arguments do, so "?(?)" numbers
			// the function 0 and the argument 1.
			Node param = ParamNode.create(f, Integer.toString(params++));
			if (!accept("(")) {
				return param;
			}
			SimpleList<Node> args = new SimpleList<Node>();
			if (!accept(")")) {
				do {
					args.add(value());
				} while (accept(","));
				expect(")");
			}
			return FunctionCallNode.create(f, param, args.toArray(Node.class));
		}
		if (token != null && Character.isDigit(token.charAt(0))) {
			int n = Integer.parseInt(token);
			next();
			return IntNode.create(f, n);
		}
		return NameNode.create(f, name());
	}

	private Node bound() {
		if (accept("?")) {
			return ParamNode.create(f, Integer.toString(params++));
		}
		if (token != null && Character.isDigit(token.charAt(0))) {
			// A bound is read as a long, while a value is read as an int.
			long n = Long.parseLong(token);
			next();
			return f.constant(n);
		}
		return error("a number or ?");
	}

	private String name() {
		String name = token;
		// Keywords are not reserved: "from where" names a table "where".
		if (name == null || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return error("a name");
		}
		next();
		return name;
	}

	private boolean accept(String s) {
		// The token is consumed only when it matches, so "FROM" and "Where" both match.
		if (token != null && token.equalsIgnoreCase(s)) {
			next();
			return true;
		}
		return false;
	}

	private void expect(String s) {
		if (!accept(s)) {
			error("'" + s + "'");
		}
	}

	private <T> T error(String expected) {
		// For "from 5" the message is "query: a name expected at '5' in: from 5".
		return Errors.fail("query: " + expected + " expected at " + (token == null ? "the end" : "'" + token + "'")
				+ " in: " + text);
	}

	private void next() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		if (pos == text.length()) {
			token = null;
			return;
		}
		int start = pos;
		char c = text.charAt(pos);
		if (Character.isJavaIdentifierStart(c) || Character.isDigit(c)) {
			// Dots continue the run, so "a.b" is a single token.
			while (pos < text.length() && (Character.isJavaIdentifierPart(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
		} else if (pos + 1 < text.length() && "=!<>".indexOf(c) >= 0 && text.charAt(pos + 1) == '=') {
			pos += 2;
		} else {
			pos++;
		}
		token = text.substring(start, pos);
	}
}
