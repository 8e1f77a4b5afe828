/*
 * Wraps a parsed DELETE for routing by table group. The table name comes from the target table,
 * and the routing column's original value is read from the WHERE clause through SelectSqlInfo's
 * shared parser; a DELETE never supplies a new value. checkSupportMultiDBs rejects any subquery
 * inside WHERE. isNoGroup decides, once per instance, whether neither the target table nor any
 * table met in WHERE has group properties.
 */
package com.vellelia.yes.mid.mysqls.sql;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.visitor.BaseExpressionVisitor;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;

import java.sql.SQLException;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.delete.Delete;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public class DeleteSqlInfo extends SqlInfo {
	final Delete delete;
	@SuppressWarnings("unused")
	private DeleteSqlInfo(String sql) {
		super(sql);
		this.delete = null;
	}
	DeleteSqlInfo(String sql, Delete delete) {
		super(sql);
		this.delete = delete;
	}
	public Statement getStatement() {
		return this.delete;
	}
	
	public String parseTableName() {
		String result = this.delete.getTable().getName();
		return result;
	}
	public ColumnValue parseGroupOriginalValue(String columnKey) throws SQLException {
		Expression where = this.delete.getWhere();
		return SelectSqlInfo.parsePrimaryKeyValueInWhere(where, columnKey, this, null);
	}
	public ColumnValue parseGroupNewValue(String columneKey) throws SQLException {
		// A DELETE writes no column values, so there is no new group value to report.
		return null;
	}

	/**
	 * The flag is set only after a passing check, so a statement that failed throws again on every
	 * later call.
	 */
	boolean hasCheckSupportMultiDBs = false;
	public void checkSupportMultiDBs() {
		if (!this.hasCheckSupportMultiDBs) {
			if (this.delete.getWhere() != null) {
				// The visitor throws at the first SubSelect it reaches; the message carries that
				// subquery's text and the full SQL.
				this.delete.getWhere().accept(new BaseExpressionVisitor() {
					@Override
					public void visit(SubSelect subSelect) {
						throw new RuntimeException(
								new StringBuilder("SQL不支持分库，DELETE语句不应该包含子查询")
										.append(subSelect.toString())
										.append("，请修改。\n")
										.append(sql).toString());
					}
				});
			}
			this.hasCheckSupportMultiDBs = true;
		}
	}
	
	/**
	 * Null until first asked; after that the cached answer is returned without consulting
	 * TableGroupProps again.
	 */
	Boolean isNoGroup = null;
	@Override
	public boolean isNoGroup() {
		if (this.isNoGroup == null) {
			String tableName = this.parseTableName();
			boolean hasGroup = TableGroupProps.getInstance().getTableGroupProp(tableName) != null;
			if (!hasGroup) {
				// The holder lets the anonymous visitor record a result a local variable could
				// not. It turns true at the first table with group properties and then stays true.
				final RefObject<Boolean> hasGroupTmp = new RefObject<>(false);
				BaseExpressionVisitor visitor = new BaseExpressionVisitor() {
					@Override
					public void visit(Table tableName) {
						if (!hasGroupTmp.getValue() && TableGroupProps.getInstance().getTableGroupProp(tableName.getName()) != null) {
							hasGroupTmp.setValue(true);
						}
						super.visit(tableName);
					}
				};
				// Further tables are sought only in WHERE, for example inside a subquery there; a
				// DELETE without WHERE is judged by its target table alone.
				if (delete.getWhere() != null) {
					delete.getWhere().accept(visitor);
				}
				hasGroup = hasGroupTmp.getValue();
			}
			this.isNoGroup = !hasGroup;
		}
		return this.isNoGroup;
	}
	
}
