/*
 * Walks the tree that Parser.parse builds from a formula and writes SQL into one StringBuilder.
 * append dispatches on the node kind, and binary, call and function recurse back into append for
 * their operands, so the parser's nesting is kept in parentheses. Comparisons with a null literal
 * and a fixed set of function names get SQL forms; anything else throws, leaving no partial result
 * returned.
 */
package com.vellelia.erp.parsexmlformulatosql;

import com.vellelia.yes.parser.ExprNode;
import com.vellelia.yes.parser.Parser;

import java.math.BigDecimal;

/**
 * Translates a metadata formula (migration condition, source-field definition) into a SQL
 * expression. A formula with no SQL counterpart throws.
 */
public class FormulaToSqlPart {

	/**
	 * Null or blank input is rejected before parsing. The builder starts at the formula length
	 * plus 16 to leave room for inserted keywords.
	 */
	public String toSqlPart(String formula) throws Exception {
		if (formula == null || formula.trim().isEmpty())
			throw new Exception("公式为空");
		StringBuilder sb = new StringBuilder(formula.length() + 16);
		append(sb, Parser.parse(formula));
		return sb.toString();
	}

	private void append(StringBuilder sb, ExprNode node) throws Exception {
		switch (node.kind) {
		case ExprNode.CONST:
			constant(sb, node.value);
			return;
		case ExprNode.VAR:
			sb.append(node.name);
			return;
		case ExprNode.MEMBER:
			sb.append(node.object).append('.').append(node.name);
			return;
		// Unary ! becomes not and any other unary operator is written as minus, e.g. !a gives not
		// (a).
		case ExprNode.UNARY:
			sb.append("!".equals(node.name) ? "not " : "-").append('(');
			append(sb, node.children[0]);
			sb.append(')');
			return;
		case ExprNode.BINARY:
			binary(sb, node);
			return;
		case ExprNode.CALL:
			// Only calls without a receiver object are translated. Method calls on an object, like
			// any unhandled node kind, fall through to the exception below.
			if (node.object == null) {
				call(sb, node);
				return;
			}
		}
		throw new Exception("公式无法转换为SQL");
	}

	private void constant(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Boolean) {
			// true is written 1 and false 0, e.g. flag == true gives (flag = 1).
			sb.append((Boolean) value ? "1" : "0");
		} else if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation, e.g. 1E+3 is written 1000.
			sb.append(((BigDecimal) value).toPlainString());
		} else if (value instanceof Number) {
			sb.append(value);
		} else {
			// Any other value becomes a quoted literal with embedded single quotes doubled, e.g.
			// it's gives 'it''s'.
			sb.append('\'').append(value.toString().replace("'", "''")).append('\'');
		}
	}

	private static boolean isNull(ExprNode node) {
		return node.kind == ExprNode.CONST && node.value == null;
	}

	private void binary(StringBuilder sb, ExprNode node) throws Exception {
		String op = node.name;
		ExprNode l = node.children[0], r = node.children[1];
		boolean eq = op.equals("==") || op.equals("=");
		boolean ne = op.equals("!=") || op.equals("<>");
		// comparisons with null become IS [NOT] NULL
		if ((eq || ne) && (isNull(l) || isNull(r))) {
			// The non-null side is written. If both sides are null literals, the right one is
			// used, giving null is null.
			append(sb, isNull(l) ? r : l);
			sb.append(eq ? " is null" : " is not null");
			return;
		}
		String sqlOp;
		switch (op) {
		case "==":
			sqlOp = "=";
			break;
		case "!=":
			sqlOp = "<>";
			break;
		case "&&":
			sqlOp = "and";
			break;
		case "||":
			sqlOp = "or";
			break;
		// Other operators such as <, >= and + pass through unchanged, as do = and <>, which are
		// already SQL.
		default:
			sqlOp = op;
		}
		sb.append('(');
		append(sb, l);
		sb.append(' ').append(sqlOp).append(' ');
		append(sb, r);
		sb.append(')');
	}

	private void call(StringBuilder sb, ExprNode node) throws Exception {
		ExprNode[] args = node.children;
		String name = node.name.toLowerCase();
		switch (name) {
		case "iif":
		case "if":
			// if or iif with any argument count other than three breaks out and is reported as
			// untranslatable.
			if (args.length != 3)
				break;
			sb.append("case when ");
			append(sb, args[0]);
			sb.append(" then ");
			append(sb, args[1]);
			sb.append(" else ");
			append(sb, args[2]);
			sb.append(" end");
			return;
		// Both names map to coalesce with the same arguments, e.g. isnull(a, 0) gives coalesce(a,
		// 0).
		case "isnull":
		case "ifnull":
			function(sb, "coalesce", args);
			return;
		case "toupper":
			function(sb, "upper", args);
			return;
		case "tolower":
			function(sb, "lower", args);
			return;
		case "len":
			function(sb, "length", args);
			return;
		case "abs":
		case "round":
		case "mod":
		case "left":
		case "right":
		case "trim":
		case "coalesce":
		case "max":
		case "min":
		case "year":
		case "month":
		case "day":
			// Names arrive lower-cased, so ROUND(x, 2) is written round(x, 2).
			function(sb, name, args);
			return;
		}
		throw new Exception("公式函数" + node.name + "无法转换为SQL");
	}

	private void function(StringBuilder sb, String sqlName, ExprNode[] args) throws Exception {
		// two-argument max/min of values, not aggregates
		if (sqlName.equals("max") || sqlName.equals("min"))
			sqlName = sqlName.equals("max") ? "greatest" : "least";
		// Arguments are separated by a comma and a space; no arguments give name().
		sb.append(sqlName).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(", ");
			append(sb, args[i]);
		}
		sb.append(')');
	}
}
