package net.dallatro.jsqlparser.statement;

import net.dallatro.jsqlparser.base.ISqlElement;

/** Select, Insert, Update or Delete; toString() is its SQL. */
public interface Statement extends ISqlElement {
	void accept(StatementVisitor statementVisitor);
}
