/*
 * Visitor over the three FROM item kinds, dispatched by FromItem.accept.
 */
package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.schema.Table;

public interface FromItemVisitor {
	void visit(Table tableName);

	void visit(SubSelect subSelect);

	void visit(SubJoin subjoin);
}
