/*
 * Callback for the three kinds of select-list entries.
 */
package net.dallatro.jsqlparser.statement.select;

public interface SelectItemVisitor {
	void visit(AllColumns allColumns);

	void visit(AllTableColumns allTableColumns);

	void visit(SelectExpressionItem selectExpressionItem);
}
