package zalsaTix.bytecodes;

import zalsaTix.bytecodes.NodeFactory.Node;

public final class TreeRewriter {
	/**
	 * Returns a new tree. Where t gives a node, that node replaces the one given and is not
	 * descended into; where it gives null, the node is kept and its children are rewritten.
	 */
	public static Node rewrite(Node root, Transform<Node, Node> t) {
		Node r = t.apply(root);
		if (r != null) {
			return r;
		}
		Node[] children = root.children;
		for (int i = 0; i < children.length; i++) {
			Node c = rewrite(children[i], t);
			if (c != children[i]) {
				// Clones only on the first changed child, so a subtree with no change is returned
				// as the same object.
				if (children == root.children) {
					children = children.clone();
				}
				children[i] = c;
			}
		}
		return children == root.children ? root : new Node(root.type, children);
	}
}
