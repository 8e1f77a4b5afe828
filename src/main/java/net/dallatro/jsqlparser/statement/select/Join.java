/*
 * Holds one join of a select: its kind flags, right item, and ON or USING condition. It prints the
 * join back as SQL and is traversed in the order right item, ON condition, then using columns.
 */
package net.dallatro.jsqlparser.statement.select;

import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.Expression;

/**
 * A join of a PlainSelect. simple = comma join ("FROM a, b"), printed by the select as ", item".
 */
@SuppressWarnings("rawtypes")
public class Join extends AbstractSqlElement {

	private boolean outer = false;
	private boolean right = false;
	private boolean left = false;
	private boolean natural = false;
	private boolean full = false;
	private boolean inner = false;
	private boolean simple = false;
	// Not printed: the join came from a sub-select that was LEFT-joined.
	private boolean parentLeftJoin = false;
	private FromItem rightItem;
	private Expression onExpression;
	private List usingColumns;

	public boolean isSimple() {
		return simple;
	}

	public void setSimple(boolean b) {
		simple = b;
	}

	public boolean isInner() {
		return inner;
	}

	public void setInner(boolean b) {
		inner = b;
	}

	public boolean isOuter() {
		return outer;
	}

	public void setOuter(boolean b) {
		outer = b;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean b) {
		left = b;
	}

	public boolean isRight() {
		return right;
	}

	public void setRight(boolean b) {
		right = b;
	}

	public boolean isNatural() {
		return natural;
	}

	public void setNatural(boolean b) {
		natural = b;
	}

	public boolean isFull() {
		return full;
	}

	public void setFull(boolean b) {
		full = b;
	}

	public boolean isParentLeftJoin() {
		return parentLeftJoin;
	}

	public void setParentLeftJoin(boolean parentLeftJoin) {
		this.parentLeftJoin = parentLeftJoin;
	}

	public FromItem getRightItem() {
		return rightItem;
	}

	public void setRightItem(FromItem item) {
		rightItem = item;
	}

	public Expression getOnExpression() {
		return onExpression;
	}

	public void setOnExpression(Expression expression) {
		onExpression = expression;
	}

	/** Columns of USING (...), null when absent. */
	public List getUsingColumns() {
		return usingColumns;
	}

	public void setUsingColumns(List list) {
		usingColumns = list;
	}

	@Override
	public String toString() {
		// A comma join prints only its right item; every flag, ON and USING is ignored.
		if (simple)
			return "" + rightItem;
		StringBuilder sb = new StringBuilder();
		// Only one side keyword is printed, with priority RIGHT, NATURAL, FULL, LEFT. A join with
		// both left and right set prints RIGHT.
		if (right)
			sb.append("RIGHT ");
		else if (natural)
			sb.append("NATURAL ");
		else if (full)
			sb.append("FULL ");
		else if (left)
			sb.append("LEFT ");
		// OUTER wins over INNER, and with no flags set the result is plain "JOIN t".
		if (outer)
			sb.append("OUTER ");
		else if (inner)
			sb.append("INNER ");
		sb.append("JOIN ").append(rightItem);
		// ON and USING are printed independently, so both appear when both are set.
		if (onExpression != null)
			sb.append(" ON ").append(onExpression);
		if (usingColumns != null && !usingColumns.isEmpty())
			sb.append(" USING ").append(PlainSelect.getStringList(usingColumns, true, true));
		return sb.toString();
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// Visits the right item, then ON, then USING, the order in which they are printed.
		if (rightItem != null)
			rightItem.traversal(visitor);
		if (onExpression != null)
			onExpression.traversal(visitor);
		PlainSelect.traversalList(usingColumns, visitor);
	}
}
