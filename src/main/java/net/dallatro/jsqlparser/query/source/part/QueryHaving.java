/*
 * Holds the HAVING expression of a query source. getLinkedColumns collects the columns that
 * expression refers to through SourceHelperUtil.
 */
package net.dallatro.jsqlparser.query.source.part;

import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.query.util.SourceHelperUtil;
import net.dallatro.jsqlparser.schema.Column;

public class QueryHaving extends AbstractQuerySourcePart<Expression> {

	public QueryHaving(Expression having, AbstractQuerySource<?> source) {
		super(having, source);
	}
	
	public List<Column> getLinkedColumns()
	{
		return SourceHelperUtil.getLinkedColumns(getContent());
	}

}
