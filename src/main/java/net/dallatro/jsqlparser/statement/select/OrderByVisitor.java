/*
 * Callback that OrderByElement.accept passes itself to.
 */
package net.dallatro.jsqlparser.statement.select;

public interface OrderByVisitor {
	void visit(OrderByElement orderBy);
}
