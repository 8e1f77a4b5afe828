package net.dallatro.jsqlparser.expression.operators.relational;

import net.dallatro.jsqlparser.statement.select.SubSelect;

public interface ItemsListVisitor {
	void visit(SubSelect subSelect);

	void visit(ExpressionList expressionList);

	/** Several VALUES rows: each row is visited as an ExpressionList. */
	default void visit(MultiExpressionList multiExprList) {
		for (ExpressionList row : multiExprList.getExprList()) {
			row.accept(this);
		}
	}
}
