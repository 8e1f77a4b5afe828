package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.util.DBManagerUtil;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.LikeExpression;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.util.deparser.ExpressionDeParser;

/**
 * Expression deparser for one database type. It counts the ? in printing order; on Oracle-like
 * databases, where an empty string is stored as NULL, a column compared with a ? bound to ''
 * also matches NULL: c = ? becomes (c = ? OR c IS NULL), c LIKE ? likewise, and c <> ? becomes
 * (c <> ? OR c IS NOT NULL). The ? stay, so the arguments bind as before.
 */
public class ExpressionDeParserEx extends ExpressionDeParser {
	private final SelectDeParserEx selectDeParser;
	private final int dbType;
	/**
	 * 0-based index of the next ? to be printed.
	 */
	private int jdbcParameterIndex = 0;

	public ExpressionDeParserEx(SelectDeParserEx selectDeParser, StringBuffer buffer, int dbType) {
		super(selectDeParser, buffer);
		this.selectDeParser = selectDeParser;
		this.dbType = dbType;
	}

	@Override
	public void visit(JdbcParameter jdbcParameter) {
		super.visit(jdbcParameter);
		jdbcParameterIndex++;
	}

	private boolean isEmptyStringCompare(BinaryExpression expression) {
		return !expression.isNot() && DBManagerUtil.isOracleLikeDatabase(dbType) && expression.getLeftExpression() instanceof Column
				&& expression.getRightExpression() instanceof JdbcParameter
				&& selectDeParser.isEmptyStringJdbcParameter(jdbcParameterIndex);
	}

	private void writeOrNull(BinaryExpression expression, boolean notNull, Runnable print) {
		buffer.append('(');
		print.run();
		buffer.append(" OR ").append(expression.getLeftExpression()).append(notNull ? " IS NOT NULL)" : " IS NULL)");
		selectDeParser.setChange();
	}

	@Override
	public void visit(EqualsTo equalsTo) {
		if (isEmptyStringCompare(equalsTo)) {
			writeOrNull(equalsTo, false, () -> super.visit(equalsTo));
		} else {
			super.visit(equalsTo);
		}
	}

	@Override
	public void visit(NotEqualsTo notEqualsTo) {
		if (isEmptyStringCompare(notEqualsTo)) {
			writeOrNull(notEqualsTo, true, () -> super.visit(notEqualsTo));
		} else {
			super.visit(notEqualsTo);
		}
	}

	@Override
	public void visit(LikeExpression likeExpression) {
		if (isEmptyStringCompare(likeExpression)) {
			writeOrNull(likeExpression, false, () -> super.visit(likeExpression));
		} else {
			super.visit(likeExpression);
		}
	}
}
