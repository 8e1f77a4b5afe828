/*
 * Wraps a parsed UPDATE statement for sharding: it reads the target table, the grouping column's
 * value before the update from the WHERE clause and after it from the SET list, rejects subqueries
 * in the WHERE clause, and decides whether any grouped table is involved. The subquery check and
 * the no-group answer are each worked out once per instance and cached in fields, so later calls
 * reuse the first result.
 */
package com.vellelia.yes.mid.mysqls.sql;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.visitor.BaseExpressionVisitor;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;

import java.sql.SQLException;
import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.update.Update;

public class UpdateSqlInfo extends SqlInfo {
	final Update update;

	private UpdateSqlInfo(String sql) {
		super(sql);
		this.update = null;
	}

	UpdateSqlInfo(String sql, Update update) {
		super(sql);
		this.update = update;
	}

	public Statement getStatement() {
		return this.update;
	}

	public String parseTableName() {
		String result = this.update.getTable().getName();
		return result;
	}

	public ColumnValue parseGroupOriginalValue(String columnKey) throws SQLException {
		Expression where = this.update.getWhere();
		// The value the row holds before the update comes from the WHERE condition, through the
		// same lookup helper the SELECT wrapper uses, with this instance passed for parameter
		// positions.
		return SelectSqlInfo.parsePrimaryKeyValueInWhere(where, columnKey, this, null);
	}

	/**
	 * Columns and expressions are parallel lists, so the column at index i is assigned expression
	 * i; the match ignores case, and null is returned when the column is not in the SET list.
	 */
	public ColumnValue parseGroupNewValue(String columneKey) throws SQLException {
		List<?> columns = this.update.getColumns();
		int len = columns.size();
		for (int i = 0; i < len; i++) {
			String columnNameTmp = ((Column) columns.get(i)).getColumnName();
			if (!columneKey.equalsIgnoreCase(columnNameTmp))
				continue;
			List<?> expressions = this.update.getExpressions();
			ColumnValue result = new ColumnValue();
			Object value = expressions.get(i);
			if (value instanceof JdbcParameter) {
				// A placeholder becomes its 1-based JDBC position; for example, the parameter at
				// list index 1 gives 2, and one missing from the list gives 0 because indexOf
				// returns -1.
				result.parameterIndex = getJdbcParameters().indexOf((JdbcParameter) value) + 1;
			} else if (value instanceof LongValue) {
				// Only integer literals are kept, as a Long; strings, functions or arithmetic
				// reach the exception below.
				result.valueInSQL = Long.valueOf(value.toString());
			} else
				throw new RuntimeException("分库分表，分组字段" + columneKey + "的值只支持常量，SQL " + this.update + "不支持。");
			return result;
		}
		return null;
	}

	public Expression getWhere() {
		return this.update.getWhere();
	}

	/**
	 * Set only after a walk finishes without throwing, so a failing statement throws again on
	 * every call.
	 */
	boolean hasCheckSupportMultiDBs = false;

	public void checkSupportMultiDBs() {
		if (!this.hasCheckSupportMultiDBs) {
			if (this.update.getWhere() != null) {
				this.update.getWhere().accept(new BaseExpressionVisitor() {
					public void visit(SubSelect table) {
						throw new RuntimeException("SQL不支持分库，DELETE语句不应该包含子查询" + table.toString() + "，请修改。\n" + UpdateSqlInfo.this.sql);
					}
				});
			}
			this.hasCheckSupportMultiDBs = true;
		}
	}

	Boolean isNoGroup = null;

	/**
	 * The target table is checked first, and only if it has no group property are the WHERE clause
	 * and every SET expression walked for other referenced tables.
	 */
	public boolean isNoGroup() {
		if (this.isNoGroup == null) {
			boolean hasGroup;
			String tableName = parseTableName();
			hasGroup = (TableGroupProps.getInstance().getTableGroupProp(tableName) != null);
			if (!hasGroup) {
				final RefObject<Boolean> hasGroupTmp = new RefObject(Boolean.valueOf(false));
				BaseExpressionVisitor visitor = new BaseExpressionVisitor() {
					public void visit(Table tableName) {
						// After a grouped table is found, the lookup is skipped, but super.visit
						// still continues the walk.
						if (!hasGroupTmp.getValue().booleanValue())
							if (TableGroupProps.getInstance().getTableGroupProp(tableName.getName()) != null)
								hasGroupTmp.setValue(Boolean.valueOf(true));
						super.visit(tableName);
					}
				};
				if (this.update.getWhere() != null)
					this.update.getWhere().accept(visitor);
				int size = this.update.getExpressions().size();
				for (int i = 0; i < size; i++) {
					Expression exp = (Expression) this.update.getExpressions().get(i);
					exp.accept(visitor);
				}
				hasGroup = hasGroupTmp.getValue().booleanValue();
			}
			// The answer is cached, so table group properties changed later are not seen by this
			// instance.
			this.isNoGroup = Boolean.valueOf(!hasGroup);
		}
		return this.isNoGroup.booleanValue();
	}
}
