/*
 * Lets an element be bound to a query source and later report the source it is bound to.
 */
package net.dallatro.jsqlparser.base;

import net.dallatro.jsqlparser.query.source.AbstractQuerySource;

public interface ISourceBindable {
	void bindQuerySource(AbstractQuerySource<?> source);

	AbstractQuerySource<?> getQuerySource();
}
