package com.vellelia.yes.mid.mysqls.sql;

import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.query.util.SourceHelperUtil;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

/**
 * The SelectSqlInfo handed out by ParseHelper.createSelectInfo: result columns, types and items
 * are read from the query sources bound to the statement. It lives in this package because it
 * fills the package-private field cache of its base.
 */
public class SelectSqlInfoImpl extends SelectSqlInfo {

	public SelectSqlInfoImpl(String sql, Select select) {
		super(sql, select);
	}

	private AbstractQuerySource<?> getRootSource() {
		if (select.getQuerySource() == null) {
			ParseHelper.rebindRootSource(select);
		}
		return select.getQuerySource();
	}

	/**
	 * The output columns in order, computed once. Sum columns appended by the splitter replace
	 * the field of the same name (their values are decimals whatever the summed column is).
	 */
	@Override
	public List<Field> getFields(List<Parameters> parameters) throws Throwable {
		List<Field> result = this.fields;
		if (result != null) {
			return result;
		}
		synchronized (this) {
			if (this.fields != null) {
				return this.fields;
			}
			result = new ArrayList<Field>(getRootSource().getResultFields());
			List<?> items = select.getSelectBody() instanceof PlainSelect ? ((PlainSelect) select.getSelectBody()).getSelectItems() : null;
			for (int i = 0, size = result.size(); i < size; i++) {
				Field field = result.get(i);
				// a column the sources cannot resolve still gets a name (items align when there is no star)
				if (field == null && items != null && items.size() == size && items.get(i) instanceof SelectExpressionItem) {
					SelectExpressionItem item = (SelectExpressionItem) items.get(i);
					field = new Field(item.getColumnNameInResultSet(), 0);
					result.set(i, field);
				}
				if (field != null && column2Field != null) {
					Field sumField = column2Field.get(field.getColumnNameInResultSet());
					if (sumField != null) {
						result.set(i, sumField);
					}
				}
			}
			this.fields = result;
			return result;
		}
	}

	@Override
	public int getCalcItemDataType(ISqlElement calcItem) throws SQLException {
		getRootSource();
		return SourceHelperUtil.getCalcItemDataType(calcItem);
	}

	@Override
	public ISqlElement getResultElement(String columnKey) throws SQLException {
		return getRootSource().getResultItem(columnKey);
	}
}
