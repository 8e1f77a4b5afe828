/*
 * Common type for the query bodies a SelectVisitor can dispatch on.
 */
package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.ISqlElement;

/** PlainSelect or Union. */
public interface SelectBody extends ISqlElement {
	void accept(SelectVisitor selectVisitor);
}
