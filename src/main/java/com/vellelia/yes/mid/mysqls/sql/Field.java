/*
 * Describes one result column, either backed by column metadata or given directly by name,
 * expression and data type. When metadata is present, its key and type override the stored name
 * and type. The name seen in a result set is the alias if non-empty, otherwise that name, with
 * keyword escaping stripped. toString joins that name and the type's text form.
 */
package com.vellelia.yes.mid.mysqls.sql;

import com.vellelia.yigo.common.def.DataType;
import com.vellelia.yigo.meta.dataobject.MetaColumn;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.query.extend.ParseHelper;

public class Field {
	String tableName;
	String columnName;
	String columnAlias;
	int dataType;
	MetaColumn metaColumn;
	Expression expression;

	public Field(String tableName, MetaColumn metaColumn) {
		this.tableName = tableName;
		this.metaColumn = metaColumn;
	}

	public Field(String tableName, MetaColumn metaColumn, String columnAlias) {
		this.tableName = tableName;
		this.metaColumn = metaColumn;
		this.columnAlias = columnAlias;
	}

	public Field(String tableName, String columnName, Expression exp, int dataType) {
		this.tableName = tableName;
		this.metaColumn = null;
		this.columnName = columnName;
		this.expression = exp;
		this.dataType = dataType;
	}

	public Field(String columnAlias, int dataType) {
		this.columnAlias = columnAlias;
		this.dataType = dataType;
	}

	public void setAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getTableName() {
		return this.tableName;
	}

	/**
	 * The metadata key wins over columnName, so setColumnName changes nothing for a
	 * metadata-backed field.
	 */
	String getName() {
		return this.metaColumn != null ? this.metaColumn.getKey() : this.columnName;
	}

	String getColumnNameInResultSet() {
		// An empty alias counts as absent. For example, Field("", type) falls back to getName, and
		// getName returns the unset columnName from that constructor.
		String result = this.columnAlias != null && this.columnAlias.length()>0 ? this.columnAlias : this.getName();
		return ParseHelper.getParsedSqlUtil().getNameWithoutKeyWordEscape(result);
	}

	public int getDataType() {
		return this.metaColumn != null ? this.metaColumn.getDataType() : this.dataType;
	}
	
	public String toString() {
		return new StringBuilder(String.valueOf(this.getColumnNameInResultSet())).append(":").append(DataType.toString(this.getDataType())).toString();
	}
}
