/*
 * Node for a tuple comparison (a, b) [NOT] IN ...: the parser fills the column list, the NOT flag
 * and either the value rows or a sub-select. When subSelect is set it takes precedence: toString
 * prints it in place of the rows and traversal visits it instead of them. The list setters turn
 * null into an empty list, so printing and traversal never meet a null list.
 */
package net.dallatro.jsqlparser.expression.operators.relational;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.SubSelect;

/**
 * (a, b) [NOT] IN ((1, 1), (2, 2)) or (a, b) [NOT] IN (sub-select). A single tuple (a, b) IN (1, 1)
 * is one row. In the sub-select form the values list is empty.
 */
public class MultiInExpression extends AbstractSqlElement implements Expression {

	private List<Column> columnList = new ArrayList<Column>();
	/**
	 * One inner list per row, in the order written; stays empty in the sub-select form.
	 */
	private List<List<Expression>> valuesList = new ArrayList<List<Expression>>();
	private SubSelect subSelect;
	private boolean not = false;

	public MultiInExpression() {
	}

	/**
	 * Goes through the setters so a null argument becomes an empty list here as well.
	 */
	public MultiInExpression(List<Column> columnList, List<List<Expression>> valuesList) {
		setColumnList(columnList);
		setValuesList(valuesList);
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public List<Column> getColumnList() {
		return columnList;
	}

	public void setColumnList(List<Column> columnList) {
		this.columnList = columnList == null ? new ArrayList<Column>() : columnList;
	}

	public List<List<Expression>> getValuesList() {
		return valuesList;
	}

	public void setValuesList(List<List<Expression>> valuesList) {
		this.valuesList = valuesList == null ? new ArrayList<List<Expression>>() : valuesList;
	}

	public SubSelect getSubSelect() {
		return subSelect;
	}

	public void setSubSelect(SubSelect subSelect) {
		this.subSelect = subSelect;
	}

	public boolean isNot() {
		return not;
	}

	public void setNot(boolean not) {
		this.not = not;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(");
		join(sb, columnList);
		sb.append(")").append(not ? " NOT" : "").append(" IN ");
		// With a sub-select the rows are ignored.
		if (subSelect != null)
			return sb.append(subSelect).toString();
		sb.append("(");
		// Each row gets its own brackets inside the outer pair: (a, b) NOT IN ((1, 1), (2, 2)).
		for (int i = 0; i < valuesList.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append("(");
			join(sb, valuesList.get(i));
			sb.append(")");
		}
		return sb.append(")").toString();
	}

	/**
	 * Writes the items separated by ", " with nothing around them.
	 */
	private static void join(StringBuilder sb, List<?> list) {
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(list.get(i));
		}
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// Columns are visited first, then either the sub-select or every value row by row.
		for (Column column : columnList)
			column.traversal(visitor);
		if (subSelect != null) {
			subSelect.traversal(visitor);
			return;
		}
		for (List<Expression> row : valuesList) {
			for (Expression exp : row)
				exp.traversal(visitor);
		}
	}
}
