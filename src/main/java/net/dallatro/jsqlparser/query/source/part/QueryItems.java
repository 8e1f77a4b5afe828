/*
 * Wraps a SELECT list and answers which item a column name refers to, whether the list exposes a
 * column, and which Fields it produces. Entries are "*", "alias.*" or plain expression items. "*"
 * is resolved through the owning source's child sources, "alias.*" through the child found by that
 * alias, and plain items are matched by name through SourceHelperUtil. Entries are scanned in list
 * order, and the first match ends the scan.
 */
package net.dallatro.jsqlparser.query.source.part;

import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.mysqls.sql.Field;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.query.util.SourceHelperUtil;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

public class QueryItems extends AbstractQuerySourcePart<List> {
	public final static String QUERY_ITEM_ALL = "*";
	public final static String QUERY_ITEM_TABLE_ALL = ".*";

	public QueryItems(List selectItems, AbstractQuerySource<?> source) {
		super(selectItems, source);
	}

	public List<Column> getLinkedColumns() {
		if (getContent() == null) {
			return Collections.emptyList();
		}
		return SourceHelperUtil.getLinkedColumns((List<?>) getContent());
	}

	public AbstractSqlElement getItemByColumnName(String columnName) throws SQLException {
		return getItemByColumnName(columnName, null);
	}

	@SuppressWarnings("unchecked")
	public AbstractSqlElement getItemByColumnName(String columnName,String tableAlias) {
		if (getContent() == null) {
			return null;
		}
		AbstractSqlElement elem = null;
		for (Iterator<Object> it = (getContent()).iterator(); it.hasNext();) {
			Object item = it.next();
			if (item instanceof AllColumns) {
				// A qualifier that names no known source ends the lookup with null without trying
				// later items.
				if (!StringUtil.isBlankOrNull(tableAlias) && getSource().getSourceByTableAlias(tableAlias) == null) {
					return null;
				}
				elem = getSource().getResultItemInSubSources(columnName);
			} else if (item instanceof AllTableColumns) {
				String name = ((AllTableColumns) item).getTable().getAliasName();
				if (StringUtil.isBlankOrNull(tableAlias) || tableAlias.equalsIgnoreCase(name)) {
					// The star's alias must resolve to a child source here, because the result is
					// used directly.
					AbstractQuerySource<?> tmpSource = getSource().getSourceByTableAlias(name);
					elem = tmpSource.getResultItem(columnName, null);
					if (elem != null) {
						return (AllTableColumns) item;
					}
				}
			} else {
				SelectExpressionItem selectItem = (SelectExpressionItem) item;
				if (!StringUtil.isBlankOrNull(tableAlias) && selectItem.getExpression() instanceof Column) {
					Column column = (Column) selectItem.getExpression();
					String colTableAlias = column.getTable() == null ? "" : column.getTable().getAliasName();
					if ((StringUtil.isBlankOrNull(colTableAlias) || tableAlias.equalsIgnoreCase(colTableAlias)) && columnName.equalsIgnoreCase(column.getColumnName())) {
						return selectItem;
					}
				}else if(StringUtil.isBlankOrNull(tableAlias) && SourceHelperUtil.matchSelectItemByColumnName(columnName, selectItem)){
					return selectItem;
				}
			}
			if(elem!=null){
				break;
			}
		}
		return elem;
	}

	@SuppressWarnings("unchecked")
	public boolean containResultColumn(String columnName) {
		boolean result = false;
		if (getContent() == null) {
			return false;
		}
		for (Iterator<Object> it = getContent().iterator(); it.hasNext();) {
			Object item = it.next();
			if (item instanceof AllColumns) {
				result = getSource().isResultItemInSubSources(columnName);
			} else if (item instanceof AllTableColumns) {
				AllTableColumns star = (AllTableColumns) item;
				String name = star.getTable().getAliasName();
				// As in getItemByColumnName, the star's alias must resolve to a child source.
				AbstractQuerySource<?> tmpSource = getSource().getSourceByTableAlias(name);
				result = tmpSource.isResultColumn(columnName);
			} else {
				SelectExpressionItem selectItem = (SelectExpressionItem) item;
				if (SourceHelperUtil.matchSelectItemByColumnName(columnName,selectItem) ) {
					return true;// 检测结果字段可以是别名，也可以是列名
				}
			}
			if (result) {
				break;
			}
		}
		return result;
	}

	
	@SuppressWarnings("unchecked")
	public List<Field> getResultFields() throws Throwable {
		ArrayList<Field> list = new ArrayList<Field>();
		// Items are expanded in select-list order. "*" adds all fields of the source and "alias.*"
		// adds that alias's fields.
		for (Iterator<Object> it = getContent().iterator(); it.hasNext();) {
			Object item = it.next();
			if (item instanceof AllColumns) {
				List<Field> allFields = getSource().getAllFields();
				list.addAll(allFields);
			} else if (item instanceof AllTableColumns) {
				AllTableColumns star = (AllTableColumns) item;
				String name = star.getTable().getAliasName();
				AbstractQuerySource<?> tmpSource = getSource().getSourceByTableAlias(name);
				// A child that reports null, such as a table without metadata, adds nothing
				// instead of failing.
				List<Field> subFields = tmpSource.getResultFields();
				if (subFields != null) {
					list.addAll(subFields);
				}
			} else {
				// Each plain item adds exactly one Field via the owning source. For example, "t.*,
				// x" over a three-column table t yields four fields.
				Field field = getSource().parseSelectItem2Field((SelectExpressionItem) item);
				list.add(field);
			}
		}
		return list;
	}

	/**
	 * True only for a list made of a single "*". Both "*, x" and "t.*" give false.
	 */
	public boolean isAllColumns() {
		if (getContent().size() == 1 && getContent().get(0) instanceof AllColumns) {
			return true;
		} else {
			return false;
		}
	}

	
}
