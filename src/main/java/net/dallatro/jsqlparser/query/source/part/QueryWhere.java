/*
 * Holds the WHERE expression of a query source and reports whether the condition references a
 * given FROM item.
 */
package net.dallatro.jsqlparser.query.source.part;

import java.sql.SQLException;
import java.util.List;

import net.dallatro.jsqlparser.base.ISourceBindable;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.query.util.SourceHelperUtil;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.FromItem;

public class QueryWhere extends AbstractQuerySourcePart<Expression> {

	public QueryWhere(Expression where, AbstractQuerySource<?> source) {
		super(where, source);
	}
	
	public List<Column> getLinkedColumns()
	{
		return SourceHelperUtil.getLinkedColumns(getContent());
	}

	/**
	 * A column counts when it is already bound to the item's source, or when the owning source
	 * resolves it to that source. The first such column returns true, and arguments that are not a
	 * FromItem always give false.
	 */
	public boolean containFromItemColumn(ISourceBindable fromItem) throws SQLException
	{
		if(fromItem instanceof FromItem)
		{
			List<Column> columns = getLinkedColumns();
			for(Column column:columns)
			{
				if(column.getQuerySource()!=null && fromItem.getQuerySource() == column.getQuerySource())
				{
					return true;
				}
				if(getSource().getSourceByColumn(column)==fromItem.getQuerySource())
				{
					return true;
				}
			}
		}
		return false;
	}
	
}
