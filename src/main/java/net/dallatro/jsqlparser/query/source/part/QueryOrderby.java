/*
 * Holds an ORDER BY element list for a query source and collects the columns those elements
 * reference through SourceHelperUtil.
 */
package net.dallatro.jsqlparser.query.source.part;

import java.util.List;

import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.query.util.SourceHelperUtil;
import net.dallatro.jsqlparser.schema.Column;

public class QueryOrderby extends AbstractQuerySourcePart<List> {

	public QueryOrderby(List orderByElements, AbstractQuerySource<?> source) {
		super(orderByElements, source);
	}
	
	public List<Column> getLinkedColumns()
	{
		return SourceHelperUtil.getLinkedColumns(getContent());
	}
}
