/*
 * Holds a join's ON expression with the source that owns it, and lists the columns the condition
 * references through SourceHelperUtil.
 */
package net.dallatro.jsqlparser.query.source.part;

import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.query.util.SourceHelperUtil;
import net.dallatro.jsqlparser.schema.Column;

public class QueryJoinOn extends AbstractQuerySourcePart<Expression> {

	public QueryJoinOn(Expression onExpression, AbstractQuerySource<?> source) {
		super(onExpression, source);
	}
	public List<Column> getLinkedColumns()
	{
		return SourceHelperUtil.getLinkedColumns(getContent());
	}

}
