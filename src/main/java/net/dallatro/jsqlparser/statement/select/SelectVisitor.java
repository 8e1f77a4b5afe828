/*
 * Callback for the two kinds of select body, plain select and union.
 */
package net.dallatro.jsqlparser.statement.select;

public interface SelectVisitor {
	void visit(PlainSelect plainSelect);

	void visit(Union union);
}
