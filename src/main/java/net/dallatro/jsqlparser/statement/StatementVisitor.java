/*
 * Double-dispatch target of Statement.accept, with one overload for each statement class.
 */
package net.dallatro.jsqlparser.statement;

import net.dallatro.jsqlparser.statement.delete.Delete;
import net.dallatro.jsqlparser.statement.insert.Insert;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.update.Update;

public interface StatementVisitor {
	void visit(Select select);

	void visit(Insert insert);

	void visit(Update update);

	void visit(Delete delete);
}
