/*
 * Holds a SQL Server TOP clause, which is either a fixed row count or a ? parameter with an
 * optional PERCENT, and prints or walks it.
 */
package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.JdbcParameter;

/** TOP n [PERCENT] or TOP ? (SQL Server). */
public class Top extends AbstractSqlElement {

	/**
	 * Printed only while rowCountJdbcParameter is false.
	 */
	private long rowCount;
	private boolean rowCountJdbcParameter = false;
	private JdbcParameter rowCountJdbcParameterValue;
	private boolean percentage = false;

	public long getRowCount() {
		return rowCount;
	}

	public void setRowCount(long l) {
		rowCount = l;
	}

	public boolean isRowCountJdbcParameter() {
		return rowCountJdbcParameter;
	}

	/**
	 * Setting true here without a parameter node still prints ?, but traversal then has nothing to
	 * visit.
	 */
	public void setRowCountJdbcParameter(boolean b) {
		rowCountJdbcParameter = b;
	}

	public JdbcParameter getRowCountJdbcParameterValue() {
		return rowCountJdbcParameterValue;
	}

	/** Sets the "?" node and marks the row count as a parameter (when not null). */
	public void setRowCountJdbcParameterValue(JdbcParameter value) {
		rowCountJdbcParameterValue = value;
		// Passing null clears the flag, so the fixed row count is printed again.
		rowCountJdbcParameter = value != null;
	}

	public boolean isPercentage() {
		return percentage;
	}

	public void setPercentage(boolean percentage) {
		this.percentage = percentage;
	}

	@Override
	public String toString() {
		// Example: rowCount 10 with percentage gives "TOP 10 PERCENT"; a parameter gives "TOP ?"
		// whatever rowCount holds.
		return "TOP " + (rowCountJdbcParameter ? "?" : String.valueOf(rowCount)) + (percentage ? " PERCENT" : "");
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		if (rowCountJdbcParameterValue != null)
			rowCountJdbcParameterValue.traversal(visitor);
	}
}
