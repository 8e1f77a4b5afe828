package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.AbstractSqlElement;

/**
 * A "?". indexInSql is its 0-based position among the parameters of the original statement, -1 until
 * known; fixedIndex marks parameters made with a known position. Two "?" are never equal (identity).
 */
public class JdbcParameter extends AbstractSqlElement implements Expression {

	private Integer indexInSql = -1;
	private boolean fixedIndex = false;

	public JdbcParameter() {
	}

	public JdbcParameter(Integer indexInSql, boolean fixedIndex) {
		setIndexInSql(indexInSql);
		this.fixedIndex = fixedIndex;
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public Integer getIndexInSql() {
		return indexInSql;
	}

	public void setIndexInSql(Integer indexInSql) {
		this.indexInSql = indexInSql == null ? -1 : indexInSql;
	}

	public boolean isFixedIndex() {
		return fixedIndex;
	}

	public void setFixedIndex(boolean fixedIndex) {
		this.fixedIndex = fixedIndex;
	}

	@Override
	public String toString() {
		return "?";
	}
}
