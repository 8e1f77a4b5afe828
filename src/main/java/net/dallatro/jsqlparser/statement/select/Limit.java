package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.JdbcParameter;

/**
 * LIMIT [offset,] rowCount or LIMIT rowCount OFFSET offset (offsetKey). A "?" part keeps its JdbcParameter
 * node. toString gives " LIMIT ...", with its leading space, as SelectDeParser.deparseLimit prints it.
 */
public class Limit extends AbstractSqlElement {

	// Printed for a row count of 0 ("no limit").
	public static final String NO_ROW_LIMIT = "18446744073709551615";

	private long offset;
	private long rowCount;
	private boolean rowCountJdbcParameter = false;
	private boolean offsetJdbcParameter = false;
	private JdbcParameter rowCountJdbcParameterValue;
	private JdbcParameter offsetJdbcParameterValue;
	private boolean offsetKey = false;

	public Limit() {
	}

	/** A copy; the "?" nodes are shared, like the parameters of cloned expressions. */
	public Limit(Limit other) {
		offset = other.offset;
		rowCount = other.rowCount;
		rowCountJdbcParameter = other.rowCountJdbcParameter;
		offsetJdbcParameter = other.offsetJdbcParameter;
		rowCountJdbcParameterValue = other.rowCountJdbcParameterValue;
		offsetJdbcParameterValue = other.offsetJdbcParameterValue;
		offsetKey = other.offsetKey;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long l) {
		offset = l;
	}

	public long getRowCount() {
		return rowCount;
	}

	public void setRowCount(long l) {
		rowCount = l;
	}

	public boolean isOffsetJdbcParameter() {
		return offsetJdbcParameter;
	}

	public void setOffsetJdbcParameter(boolean b) {
		offsetJdbcParameter = b;
	}

	public boolean isRowCountJdbcParameter() {
		return rowCountJdbcParameter;
	}

	public void setRowCountJdbcParameter(boolean b) {
		rowCountJdbcParameter = b;
	}

	public JdbcParameter getOffsetJdbcParameterValue() {
		return offsetJdbcParameterValue;
	}

	/** Sets the "?" node of the offset and marks the offset as a parameter (when not null). */
	public void setOffsetJdbcParameterValue(JdbcParameter value) {
		offsetJdbcParameterValue = value;
		offsetJdbcParameter = value != null;
	}

	public JdbcParameter getRowCountJdbcParameterValue() {
		return rowCountJdbcParameterValue;
	}

	/** Sets the "?" node of the row count and marks the row count as a parameter (when not null). */
	public void setRowCountJdbcParameterValue(JdbcParameter value) {
		rowCountJdbcParameterValue = value;
		rowCountJdbcParameter = value != null;
	}

	/** true for the LIMIT n OFFSET m form. */
	public boolean hasOffsetKey() {
		return offsetKey;
	}

	public void setOffsetKey(boolean offsetKey) {
		this.offsetKey = offsetKey;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(" LIMIT ");
		if (offsetKey) {
			appendRowCount(sb);
			if (offsetJdbcParameter)
				sb.append(" OFFSET ?");
			else if (offset != 0)
				sb.append(" OFFSET ").append(offset);
		} else {
			if (offsetJdbcParameter)
				sb.append("?, ");
			else if (offset != 0)
				sb.append(offset).append(", ");
			appendRowCount(sb);
		}
		return sb.toString();
	}

	private void appendRowCount(StringBuilder sb) {
		if (rowCountJdbcParameter)
			sb.append('?');
		else if (rowCount != 0)
			sb.append(rowCount);
		else
			sb.append(NO_ROW_LIMIT);
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		JdbcParameter first = offsetKey ? rowCountJdbcParameterValue : offsetJdbcParameterValue;
		JdbcParameter second = offsetKey ? offsetJdbcParameterValue : rowCountJdbcParameterValue;
		if (first != null)
			first.traversal(visitor);
		if (second != null)
			second.traversal(visitor);
	}
}
