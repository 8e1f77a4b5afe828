/*
 * Wraps a parsed INSERT for routing by table group. The routing column's new value is taken from
 * the VALUES list at the same position the column holds in the column list, either as a literal
 * long or as the 1-based position of its JDBC parameter. An INSERT has no original value, and
 * asking for one throws. checkSupportMultiDBs rejects INSERT ... SELECT, while isNoGroup, cached
 * per instance, also inspects the tables inside such a SELECT.
 */
package com.vellelia.yes.mid.mysqls.sql;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.visitor.BaseExpressionVisitor;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;

import java.sql.SQLException;
import java.util.List;

import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.insert.Insert;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public class InsertSqlInfo extends SqlInfo {
	final Insert insert;
	@SuppressWarnings("unused")
	private InsertSqlInfo(String sql) {
		super(sql);
		this.insert = null;
	}
	
	InsertSqlInfo(String sql, Insert insert) {
		super(sql);
		this.insert = insert;
	}
	public Statement getStatement() {
		return this.insert;
	}

	public String parseTableName() {
		String result = null;
		result = this.insert.getTable().getName();
		return result;
	}

	protected ColumnValue parseGroupOriginalValue(String columnKey) throws SQLException {
		throw new RuntimeException("分库分表，Insert语句无原值。");
	}

	public ColumnValue parseGroupNewValue(String columneKey) throws SQLException {
		// With INSERT ... SELECT there is no literal row to read, so no new value is reported.
		if (this.insert.getItemsList() instanceof SubSelect) {
			return null;
		}
		// Column names are compared ignoring case; if no column matches, the result is null.
		List<?> columns = this.insert.getColumns();
		int len = columns.size();
		for (int i = 0; i < len; i++) {
			String columnNameTmp = ((Column)columns.get(i)).getColumnName();
			if (columneKey.equalsIgnoreCase(columnNameTmp)) {
				List<?> values = ((ExpressionList) this.insert
						.getItemsList()).getExpressions();
				ColumnValue result = new ColumnValue();
				Object value = values.get(i);
				if (value instanceof JdbcParameter) {
					// indexOf gives a 0-based position in the statement's parameter list, so
					// adding 1 makes it 1-based; the third ? in the statement yields 3.
					result.parameterIndex = this.getJdbcParameters().indexOf((JdbcParameter) value) + 1;
				} else {
					// Any other expression is parsed from its text as a long: a value 42 yields
					// 42, while a quoted string or a function call throws NumberFormatException.
					result.valueInSQL = Long.valueOf(value.toString());
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Set only after a passing check, so a rejected statement throws again on each call.
	 */
	boolean hasCheckSupportMultiDBs = false;

	public void checkSupportMultiDBs() {
		if (!this.hasCheckSupportMultiDBs) {
			if (this.insert.getItemsList() instanceof SubSelect) {
				throw new RuntimeException("分库分表，Insert语句不支持子查询。");
			}
			this.hasCheckSupportMultiDBs = true;
		}
	}

	Boolean isNoGroup = null;
	@Override
	public boolean isNoGroup() {
		if (this.isNoGroup == null) {
			String tableName = this.parseTableName();
			boolean hasGroup = TableGroupProps.getInstance().getTableGroupProp(tableName) != null;
			// Only an INSERT ... SELECT has further tables to inspect; a plain VALUES insert is
			// judged by its target table alone.
			if (!hasGroup && insert.getItemsList() instanceof SubSelect) {
				// The holder lets the anonymous visitor record the first table in the SELECT that
				// has group properties.
				final RefObject<Boolean> hasGroupTmp = new RefObject<>(false);
				((SubSelect)insert.getItemsList()).getSelectBody().accept(new BaseExpressionVisitor() {
					@Override
					public void visit(Table tableName) {
						if (!hasGroupTmp.getValue() && TableGroupProps.getInstance().getTableGroupProp(tableName.getName()) != null) {
							hasGroupTmp.setValue(true);
						}
						super.visit(tableName);
					}
				});
				hasGroup = hasGroupTmp.getValue();
			}
			this.isNoGroup = !hasGroup;
		}
		return this.isNoGroup;
	}
	
}
