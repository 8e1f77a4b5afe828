/*
 * Base for one clause of a query, holding the clause content together with the query source it
 * belongs to. The content is either a list of elements or a single expression. containElement and
 * bindSource check its runtime type and pass it to the matching overload in SourceHelperUtil or
 * SourceBindUtil.
 */
package net.dallatro.jsqlparser.query.source.part;

import java.sql.SQLException;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.query.util.SourceBindUtil;
import net.dallatro.jsqlparser.query.util.SourceHelperUtil;

public abstract class AbstractQuerySourcePart<T> {

	private T content;
	private AbstractQuerySource<?> source = null;

	public AbstractQuerySourcePart(T content, AbstractQuerySource<?> source) {
		this.content = content;
		this.source = source;
	}

	public AbstractQuerySource<?> getSource() {
		return this.source;
	}

	public T getContent() {
		return content;
	}

	/**
	 * Content that is neither a List nor an Expression, null included, contains nothing.
	 */
	public boolean containElement(ISqlElement elem) {
		if (getContent() instanceof List) {
			return SourceHelperUtil.containElement((List) getContent(), elem);
		} else {

			if (getContent() instanceof Expression) {
				return SourceHelperUtil.containElement((Expression) getContent(),
						elem);
			}
		}
		return false;
	}

	/**
	 * This checks for AbstractSqlElement, not Expression. Content of any other type, or null, is
	 * left unbound.
	 */
	public void bindSource() throws SQLException {
		if (getContent() instanceof List) {
			SourceBindUtil.bindSource((List) getContent(), source);
		} else if (getContent() instanceof AbstractSqlElement) {
			SourceBindUtil.bindSource((AbstractSqlElement) getContent(), source);
		}
	}
}
