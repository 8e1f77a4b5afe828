package com.vellelia.yes.parser;

/**
 * A node of a parsed formula.
 */
public class ExprNode {
	public static final int CONST = 0; // value
	public static final int VAR = 1; // name
	public static final int MEMBER = 2; // object.name
	public static final int CALL = 3; // [object.]name(children)
	public static final int UNARY = 4; // name = "-" or "!"
	public static final int BINARY = 5; // name = operator
	public static final int SEQ = 6; // children separated by ";"

	public final int kind;
	public final String name;
	public final String object;
	public final Object value;
	public final ExprNode[] children;

	public ExprNode(int kind, String name, String object, Object value, ExprNode... children) {
		this.kind = kind;
		this.name = name;
		this.object = object;
		this.value = value;
		this.children = children;
	}
}
