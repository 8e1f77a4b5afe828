/*
 * Turns formula text into an ExprNode tree through the nested Builder, which reads every Lexer
 * token up front, then evaluates the tree recursively against an IEvalEnv, an evaluation context
 * and an optional EvalScope. Trees are cached per text in a static map shared by all Parser
 * instances. Variables resolve through the scope before the env, and calls evaluate their
 * arguments before a function is looked up. Operators follow the numeric, string, boolean and null
 * rules of binary, compare, negate and arithmetic.
 */
package com.vellelia.yes.parser;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.parser.ICustomObject;
import com.vellelia.yigo.parser.IEvalContext;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parses and evaluates formulas. Plain function names come from the function map (then macros of
 * the env); object-qualified calls are asked of the env first, then of the map.
 */
public class Parser<T extends IEvalContext> {
	private static final ConcurrentHashMap<String, ExprNode> AST_CACHE = new ConcurrentHashMap<String, ExprNode>();

	private final BaseFunImplMap functions;

	public Parser(BaseFunImplMap functions) {
		this.functions = functions;
	}

	/**
	 * A null or blank script yields null without parsing or caching.
	 */
	public Object eval(IEvalEnv<T> env, String script, T context, EvalScope scope) throws Throwable {
		if (script == null || script.trim().isEmpty())
			return null;
		return eval(parse(script), env, context, scope);
	}

	/** The syntax tree of a formula (cached per text). */
	public static ExprNode parse(String script) {
		ExprNode node = AST_CACHE.get(script);
		if (node == null) {
			node = new Builder(script).parseAll();
			// Past 10000 entries the whole cache is emptied rather than trimmed, and then the new
			// tree is stored.
			if (AST_CACHE.size() > 10000)
				AST_CACHE.clear();
			AST_CACHE.put(script, node);
		}
		return node;
	}

	private Object eval(ExprNode node, IEvalEnv<T> env, T ctx, EvalScope scope) throws Throwable {
		switch (node.kind) {
		case ExprNode.CONST:
			return node.value;
		case ExprNode.VAR:
			// A scope variable, even one holding null, hides an env value of the same name.
			if (scope != null && scope.has(node.name))
				return scope.get(node.name);
			return env.getValue(ctx, scope, null, node.name);
		case ExprNode.MEMBER:
			return env.getValue(ctx, scope, node.object, node.name);
		case ExprNode.SEQ: {
			Object last = null;
			for (ExprNode n : node.children)
				last = eval(n, env, ctx, scope);
			return last;
		}
		case ExprNode.UNARY: {
			Object v = eval(node.children[0], env, ctx, scope);
			if ("!".equals(node.name))
				return !toBool(v);
			return negate(v);
		}
		case ExprNode.BINARY:
			return binary(node, env, ctx, scope);
		case ExprNode.CALL:
			return call(node, env, ctx, scope);
		}
		throw new IllegalStateException("unknown node " + node.kind);
	}

	private Object call(ExprNode node, IEvalEnv<T> env, T ctx, EvalScope scope) throws Throwable {
		// Arguments are evaluated before the lookup, so a macro or function receives values, not
		// unevaluated nodes.
		Object[] args = new Object[node.children.length];
		for (int i = 0; i < args.length; i++)
			args[i] = eval(node.children[i], env, ctx, scope);
		IFunImpl impl = null;
		if (node.object != null) {
			impl = env.evalFuncImpl(ctx, scope, node.object, node.name);
		}
		// An unqualified name is looked up in the map only; a qualified one falls back to the map
		// when the env has no implementation.
		if (impl == null)
			impl = functions.getFunImpl(node.name);
		// Macros are consulted only for unqualified names that the map lacks, so a map function
		// shadows a macro of the same name.
		if (impl == null && node.object == null) {
			Object macro = env.checkMacro(ctx, null, node.name);
			if (macro != null)
				return env.evalMacro(ctx, scope, node.name, macro, args, null);
		}
		if (impl == null)
			throw new RuntimeException("公式函数" + (node.object == null ? "" : node.object + ".") + node.name + "不存在");
		// No executor is passed to the function, here or to a macro.
		return impl.eval(node.name, ctx, args, null);
	}

	private Object binary(ExprNode node, IEvalEnv<T> env, T ctx, EvalScope scope) throws Throwable {
		String op = node.name;
		Object l = eval(node.children[0], env, ctx, scope);
		// && and || evaluate the right side only when needed, and both return a Boolean.
		if (op.equals("&&"))
			return toBool(l) && toBool(eval(node.children[1], env, ctx, scope));
		if (op.equals("||"))
			return toBool(l) || toBool(eval(node.children[1], env, ctx, scope));
		Object r = eval(node.children[1], env, ctx, scope);
		switch (op) {
		case "+":
		case "-":
		case "*":
		case "/":
		case "%":
			return arithmetic(op, l, r);
		case "==":
		case "=":
			// Equality goes through compare: null = null is true, and null = 0 is false.
			return compare(l, r) == 0;
		case "!=":
		case "<>":
			return compare(l, r) != 0;
		case ">":
			// Ordering is false whenever either side is null, unlike compare, which orders null
			// first.
			return l != null && r != null && compare(l, r) > 0;
		case ">=":
			return l != null && r != null && compare(l, r) >= 0;
		case "<":
			return l != null && r != null && compare(l, r) < 0;
		case "<=":
			return l != null && r != null && compare(l, r) <= 0;
		}
		throw new IllegalStateException("unknown operator " + op);
	}

	private static boolean toBool(Object v) {
		return v != null && TypeConvertor.toBoolean(v).booleanValue();
	}

	private static int compare(Object l, Object r) {
		if (l == null || r == null)
			return l == r ? 0 : (l == null ? -1 : 1);
		// Numbers compare by BigDecimal value, so 1 = 1.0 is true whatever the types.
		if (l instanceof Number && r instanceof Number)
			return TypeConvertor.toBigDecimal(l).compareTo(TypeConvertor.toBigDecimal(r));
		// If either side is a Boolean, both sides are compared as booleans, with null as false.
		if (l instanceof Boolean || r instanceof Boolean)
			return Boolean.compare(toBool(l), toBool(r));
		return TypeConvertor.compare(l, r);
	}

	private static Object negate(Object v) {
		// For example, -5 stays an int, -Integer.MIN_VALUE widens to a long, -Long.MIN_VALUE
		// becomes a BigDecimal, and any other value is converted to BigDecimal first.
		if (v instanceof Integer && (Integer) v != Integer.MIN_VALUE)
			return -(Integer) v;
		if (v instanceof Integer || (v instanceof Long && (Long) v != Long.MIN_VALUE))
			return -((Number) v).longValue();
		return TypeConvertor.toBigDecimal(v).negate();
	}

	private static Object arithmetic(String op, Object l, Object r) {
		// A custom object on the left takes the operation; "%" is not handed to it and goes on to
		// the rules below.
		if (l instanceof ICustomObject) {
			ICustomObject c = (ICustomObject) l;
			switch (op) {
			case "+":
				return c.leftPlus(r);
			case "-":
				return c.leftSub(r);
			case "*":
				return c.leftMul(r);
			case "/":
				return c.leftDiv(r);
			}
		}
		if (r instanceof ICustomObject) {
			ICustomObject c = (ICustomObject) r;
			switch (op) {
			case "+":
				return c.rightPlus(l);
			case "-":
				return c.rightSub(l);
			case "*":
				return c.rightMul(l);
			case "/":
				return c.rightDiv(l);
			}
		}
		// With a String on either side, "+" concatenates: "a" + 1 gives "a1".
		if (op.equals("+") && (l instanceof String || r instanceof String))
			return TypeConvertor.toString(l) + TypeConvertor.toString(r);
		// Division never stays integral, so 7 / 2 goes on to BigDecimal and gives 3.5.
		if (isIntegral(l) && isIntegral(r) && !op.equals("/")) {
			// null counts as an integral 0 here, so null + 1 gives 1.
			long a = l == null ? 0 : ((Number) l).longValue(), b = r == null ? 0 : ((Number) r).longValue();
			long v;
			switch (op) {
			case "+":
				// The exact methods throw ArithmeticException on long overflow instead of
				// wrapping.
				v = Math.addExact(a, b);
				break;
			case "-":
				v = Math.subtractExact(a, b);
				break;
			case "*":
				v = Math.multiplyExact(a, b);
				break;
			default:
				v = a % b;
			}
			// The result stays an int only when neither side is a Long and the value fits:
			// 2147483647 + 1 gives the long 2147483648.
			if (!(l instanceof Long) && !(r instanceof Long) && v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
				return (int) v;
			return v;
		}
		BigDecimal a = TypeConvertor.toBigDecimal(l), b = TypeConvertor.toBigDecimal(r);
		switch (op) {
		case "+":
			return a.add(b);
		case "-":
			return a.subtract(b);
		case "*":
			return a.multiply(b);
		case "/":
			// DECIMAL64 keeps 16 significant digits: 1 / 3 gives 0.3333333333333333.
			return a.divide(b, MathContext.DECIMAL64);
		default:
			return a.remainder(b);
		}
	}

	private static boolean isIntegral(Object v) {
		return v == null || v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
	}

	/** Recursive-descent parser over the Lexer tokens. */
	private static class Builder {
		private final String script;
		/**
		 * Parallel lists indexed by i: the token id with its start position, and the token text
		 * with its object part.
		 */
		private final List<int[]> ids = new ArrayList<int[]>(); // {id, position}
		private final List<String[]> texts = new ArrayList<String[]>(); // {value, object}
		private int i;

		Builder(String script) {
			this.script = script;
			Lexer lexer = new Lexer();
			lexer.setContent(script);
			int id;
			while ((id = lexer.next()) != Lexer.END) {
				ids.add(new int[] { id, lexer.getTokenStart() });
				texts.add(new String[] { lexer.getLexValue(), lexer.getObject() });
			}
			// An END sentinel at the script length lets id() and text() read past the last token
			// without bounds checks, and it places end-of-input errors at the script end.
			ids.add(new int[] { Lexer.END, script.length() });
			texts.add(new String[] { null, null });
		}

		private int id() {
			return ids.get(i)[0];
		}

		private String text() {
			return texts.get(i)[0];
		}

		private boolean isOp(String... ops) {
			if (id() != Lexer.OPERATOR)
				return false;
			for (String op : ops)
				if (op.equals(text()))
					return true;
			return false;
		}

		private ParseException error(String message) {
			return new ParseException(message, script, ids.get(i)[1]);
		}

		ExprNode parseAll() {
			List<ExprNode> list = new ArrayList<ExprNode>();
			// Empty statements between semicolons are skipped; an empty script gives a null
			// constant, and a single statement is returned unwrapped.
			while (id() != Lexer.END) {
				if (id() == Lexer.SEMICOLON) {
					i++;
					continue;
				}
				list.add(or());
				// Tokens left over after a statement are an error: "1 2" fails at "2".
				if (id() != Lexer.END && id() != Lexer.SEMICOLON)
					throw error("公式语法错误，多余的'" + text() + "'");
			}
			if (list.isEmpty())
				return new ExprNode(ExprNode.CONST, null, null, null);
			return list.size() == 1 ? list.get(0) : new ExprNode(ExprNode.SEQ, null, null, null, list.toArray(new ExprNode[0]));
		}

		private ExprNode or() {
			ExprNode left = and();
			while (isOp("||")) {
				i++;
				left = new ExprNode(ExprNode.BINARY, "||", null, null, left, and());
			}
			return left;
		}

		private ExprNode and() {
			ExprNode left = not();
			while (isOp("&&")) {
				i++;
				left = new ExprNode(ExprNode.BINARY, "&&", null, null, left, not());
			}
			return left;
		}

		/**
		 * At this level "!" covers a whole comparison, so "!a = b" is !(a = b); unary() handles
		 * "!" inside arithmetic operands.
		 */
		private ExprNode not() {
			if (isOp("!")) {
				i++;
				return new ExprNode(ExprNode.UNARY, "!", null, null, not());
			}
			return comparison();
		}

		private ExprNode comparison() {
			ExprNode left = additive();
			// Comparisons chain left to right: a < b < c compares the Boolean result of a < b with
			// c.
			while (isOp("==", "=", "!=", "<>", ">", ">=", "<", "<=")) {
				String op = text();
				i++;
				left = new ExprNode(ExprNode.BINARY, op, null, null, left, additive());
			}
			return left;
		}

		private ExprNode additive() {
			ExprNode left = multiplicative();
			while (isOp("+", "-")) {
				String op = text();
				i++;
				left = new ExprNode(ExprNode.BINARY, op, null, null, left, multiplicative());
			}
			return left;
		}

		private ExprNode multiplicative() {
			ExprNode left = unary();
			while (isOp("*", "/", "%")) {
				String op = text();
				i++;
				left = new ExprNode(ExprNode.BINARY, op, null, null, left, unary());
			}
			return left;
		}

		private ExprNode unary() {
			// Unary minus nests ("--1" is -(-1)), and unary plus is simply dropped.
			if (isOp("-")) {
				i++;
				return new ExprNode(ExprNode.UNARY, "-", null, null, unary());
			}
			if (isOp("+")) {
				i++;
				return unary();
			}
			if (isOp("!")) {
				i++;
				return new ExprNode(ExprNode.UNARY, "!", null, null, unary());
			}
			return primary();
		}

		private ExprNode primary() {
			int id = id();
			String text = text();
			String object = texts.get(i)[1];
			switch (id) {
			case Lexer.NUMBER:
				i++;
				return new ExprNode(ExprNode.CONST, null, null, number(text));
			case Lexer.STRING:
				i++;
				return new ExprNode(ExprNode.CONST, null, null, text);
			case Lexer.TRUE:
				i++;
				return new ExprNode(ExprNode.CONST, null, null, Boolean.TRUE);
			case Lexer.FALSE:
				i++;
				return new ExprNode(ExprNode.CONST, null, null, Boolean.FALSE);
			case Lexer.NULL:
				i++;
				return new ExprNode(ExprNode.CONST, null, null, null);
			case Lexer.LPAREN: {
				i++;
				ExprNode e = or();
				expect(Lexer.RPAREN, ")");
				return e;
			}
			case Lexer.IDENTIFIER:
				i++;
				return new ExprNode(ExprNode.VAR, text, null, null);
			case Lexer.FUNCTION:
				i++;
				return new ExprNode(ExprNode.CALL, text, null, null, arguments());
			case Lexer.OBJECT_MEMBER:
				i++;
				// The lexer marks dotted names OBJECT_MEMBER even before "(", so the call is
				// recognized here.
				if (id() == Lexer.LPAREN)
					return new ExprNode(ExprNode.CALL, text, object, null, arguments());
				return new ExprNode(ExprNode.MEMBER, text, object, null);
			case Lexer.END:
				throw error("公式语法错误，公式不完整");
			}
			throw error("公式语法错误，不应出现'" + text + "'");
		}

		private ExprNode[] arguments() {
			expect(Lexer.LPAREN, "(");
			List<ExprNode> args = new ArrayList<ExprNode>();
			// A trailing comma, as in f(1,), fails in primary() at the ")".
			if (id() != Lexer.RPAREN) {
				args.add(or());
				while (id() == Lexer.COMMA) {
					i++;
					args.add(or());
				}
			}
			expect(Lexer.RPAREN, ")");
			return args.toArray(new ExprNode[0]);
		}

		private void expect(int id, String text) {
			if (id() != id)
				throw error("公式语法错误，缺少'" + text + "'");
			i++;
		}

		private static Object number(String text) {
			// More than 18 digits may exceed long, so such numbers, and any with a dot, become
			// BigDecimal: "2147483648" is a long and "3.0" is a BigDecimal.
			if (text.indexOf('.') >= 0 || text.length() > 18)
				return new BigDecimal(text);
			long v = Long.parseLong(text);
			// The lexer never yields a sign, so only the upper bound is checked.
			if (v <= Integer.MAX_VALUE)
				return (int) v;
			return v;
		}
	}
}
