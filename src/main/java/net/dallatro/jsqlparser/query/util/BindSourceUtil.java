/*
 * Binds a query source onto parsed SQL elements. The list overload casts each item to
 * AbstractSqlElement and passes it to the single-element overload. That overload binds the root,
 * then walks its nodes and binds each ISourceBindable it meets. The visitor returns false at a
 * SubSelect, so subquery nodes get no binding from this source.
 */
package net.dallatro.jsqlparser.query.util;

import java.sql.SQLException;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.ISourceBindable;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public class BindSourceUtil {
	
	public static void bindSource(List expressions, AbstractQuerySource<?> source){
		for (Object sub : expressions) {
			bindSource((AbstractSqlElement)sub, source);
		}
	}
	
	public static void bindSource(AbstractSqlElement expression, AbstractQuerySource<?> source){
		expression.bindQuerySource(source);
		expression.traversal(node -> {
			if(node instanceof SubSelect){
				return false;
			}
			if(node instanceof ISourceBindable){
				if(node instanceof Column){
					Column column = (Column) node;
					// Columns already bound keep their source; others resolve by table alias first, then by column
					if(column.getQuerySource() == null){
						String tableName = column.getTable() == null ? null : column.getTable().getAliasName();
						// A column with no table qualifier looks up a null alias. When no source
						// matches the alias, the column name alone is tried through
						// getSourceByColumn.
						AbstractQuerySource<?> subSource = source.getSourceByTableAlias(tableName);
						try {
							if(subSource == null)
								subSource = source.getSourceByColumn(column);
						} catch (SQLException e) {
							// The visitor cannot throw; an unresolved column stays unbound
							e.printStackTrace();
						}
						if(subSource != null)
							column.bindQuerySource(subSource);
					}
				}else{
					// Bindable nodes other than columns take the outer source directly, with no
					// lookup.
					node.bindQuerySource(source);
				}
			}
			return true;
		});
	}

}
