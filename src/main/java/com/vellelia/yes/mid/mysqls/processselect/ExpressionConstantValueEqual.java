/*
 * For each plain select, or each branch of a union, the WHERE is split into AND terms. The terms
 * are sorted into column pairs and column-to-value facts, and the facts are spread along the pairs
 * until a full pass adds nothing. Each new fact is also appended to that select's WHERE through
 * ParseHelper, so the select is changed in place. Sub-selects inside the select are not visited.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.Union;

/**
 * Carries constants over column equalities of the WHERE, so that each table of a split select
 * gets the filter: from "a.X = b.Y AND a.X = ?" the condition "b.Y = ?" is added (the new "?"
 * takes the same argument). Only top-level AND terms of the WHERE are used, and only qualified
 * columns of different tables.
 */
public class ExpressionConstantValueEqual {

	public static void ReplanceConstantValue(Select select) {
		replace(select.getSelectBody());
	}

	private static void replace(SelectBody body) {
		if (body instanceof Union) {
			for (Object plainSelect : ((Union) body).getPlainSelects())
				replace((PlainSelect) plainSelect);
		} else if (body instanceof PlainSelect) {
			replace((PlainSelect) body);
		}
	}

	private static void replace(PlainSelect plainSelect) {
		List<Expression> terms = new ArrayList<Expression>();
		andTerms(plainSelect.getWhere(), terms);
		List<Column[]> pairs = new ArrayList<Column[]>();
		List<Column> constColumns = new ArrayList<Column>();
		List<Expression> constValues = new ArrayList<Expression>();
		for (Expression term : terms) {
			// Negated equalities, OR groups and every other kind of term add nothing, since they
			// do not prove that two sides are equal.
			if (!(term instanceof EqualsTo) || ((EqualsTo) term).isNot())
				continue;
			Expression left = ((EqualsTo) term).getLeftExpression(), right = ((EqualsTo) term).getRightExpression();
			if (qualified(left) && qualified(right)) {
				// Two columns of one qualifier (a.X = a.Y) are not paired. A term with an
				// unqualified side, such as X = ?, is ignored.
				if (!qualifier(left).equalsIgnoreCase(qualifier(right)))
					pairs.add(new Column[] { (Column) left, (Column) right });
			} else if (qualified(left) && isValue(right)) {
				constColumns.add((Column) left);
				constValues.add(right);
			} else if (qualified(right) && isValue(left)) {
				constColumns.add((Column) right);
				constValues.add(left);
			}
		}
		// Nothing can be added without at least one pair and one known value.
		if (pairs.isEmpty() || constColumns.isEmpty())
			return;
		// spread until nothing new: each pair hands a known value to its other side
		boolean changed = true;
		// Example: terms a.X = b.Y, b.Y = c.Z, a.X = ?. In the first pass, pair one adds b.Y = ?,
		// and pair two then sees b.Y as known and adds c.Z = ?. The second pass adds nothing and
		// ends the loop. A column already known is never added again, so the loop stops after at
		// most one addition per paired column.
		while (changed) {
			changed = false;
			for (Column[] pair : pairs) {
				for (int side = 0; side < 2; side++) {
					int known = indexOf(constColumns, pair[side]);
					if (known >= 0 && indexOf(constColumns, pair[1 - side]) < 0) {
						// The value is copied so the new condition shares no node with the term it
						// came from.
						Expression value = copyValue(constValues.get(known));
						constColumns.add(pair[1 - side]);
						constValues.add(value);
						ParseHelper.getParsedSqlUtil().addWhereExpression(plainSelect,
								ParseHelper.getParsedSqlUtil().newEqualsToExpression(new Column(pair[1 - side].getTable(), pair[1 - side].getColumnName()), value));
						changed = true;
					}
				}
			}
		}
	}

	private static void andTerms(Expression exp, List<Expression> terms) {
		if (exp instanceof AndExpression) {
			andTerms(((AndExpression) exp).getLeftExpression(), terms);
			andTerms(((AndExpression) exp).getRightExpression(), terms);
		} else if (exp instanceof Parenthesis && !((Parenthesis) exp).isNot()) {
			andTerms(((Parenthesis) exp).getExpression(), terms);
		} else if (exp != null) {
			terms.add(exp);
		}
	}

	private static boolean qualified(Expression exp) {
		// A column counts only when its table has a non-empty alias name, which serves as its
		// qualifier everywhere in this class.
		return exp instanceof Column && qualifier(exp) != null && !qualifier(exp).isEmpty();
	}

	private static String qualifier(Expression column) {
		return ((Column) column).getTable() == null ? null : ((Column) column).getTable().getAliasName();
	}

	/** Literals, and placeholders whose argument position is known. */
	private static boolean isValue(Expression exp) {
		if (exp instanceof JdbcParameter)
			return ((JdbcParameter) exp).getIndexInSql() >= 0 && !((JdbcParameter) exp).isFixedIndex();
		return ParseHelper.getParsedSqlUtil().isConstant(exp);
	}

	private static Expression copyValue(Expression value) {
		if (value instanceof JdbcParameter) {
			JdbcParameter result = new JdbcParameter();
			// The copy keeps the argument index, so the added "?" binds to the same argument as
			// the original.
			result.setIndexInSql(((JdbcParameter) value).getIndexInSql());
			return result;
		}
		return ParseHelper.getParsedSqlUtil().cloneExpression(value);
	}

	private static int indexOf(List<Column> columns, Column column) {
		for (int i = 0; i < columns.size(); i++) {
			Column c = columns.get(i);
			// Matches by column name and qualifier, ignoring case. Every column stored in these
			// lists passed qualified(), so qualifier(c) is not null.
			if (c.getColumnName().equalsIgnoreCase(column.getColumnName()) && qualifier(c).equalsIgnoreCase(qualifier(column)))
				return i;
		}
		return -1;
	}
}
