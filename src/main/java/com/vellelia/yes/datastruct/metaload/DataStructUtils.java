/*
 * Turns where clauses of a data struct into parsed expressions keyed by struct table. For one
 * source, getSourceWhereExpression combines three parts: each column's where clause, a join
 * condition for key columns that point at another table, and the struct tables' own clauses.
 * Everything that lands on the same table is ANDed together.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStruct;
import com.vellelia.yes.datastruct.meta.MetaDataStructColumn;
import com.vellelia.yes.datastruct.meta.MetaDataStructSource;
import com.vellelia.yes.datastruct.meta.MetaDataStructSourceColumn;
import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yigo.meta.dataobject.MetaColumn;

import java.util.HashMap;
import java.util.Map;

public class DataStructUtils {
	public static Map<MetaDataStructTable, WhereExp> getSourceWhereExpression(MetaDataStruct dataStruct, MetaDataStructSource source) throws Throwable {
		Map<MetaDataStructTable, WhereExp> result = new HashMap<MetaDataStructTable, WhereExp>();

		for (MetaDataStructSourceColumn sourceColumn : source.getColumnCollection()) {
			MetaDataStructColumn column = dataStruct.getColumnCollection().get(sourceColumn.getKey());
			String tableKey = column.getDataStructTableKey();
			// Columns not bound to a struct table contribute nothing.
			if (tableKey != null && tableKey.length() > 0) {
				MetaDataStructTable table = dataStruct.getTableByKeyOrName(tableKey);
				String whereClause = sourceColumn.getWhereClause();
				if (whereClause != null && whereClause.length() > 0) {
					WhereExp whereExp = WhereExpUtils.parseWhereClause(whereClause, table, false, dataStruct);
					// Folds the new clause into whatever expression is already stored for this
					// table.
					result.put(table, WhereExp.and(whereExp, result.get(table)));
				}
				// A key column whose original real table differs from its own table yields a join
				// comparing this table's OID with the original column.
				if(column.isKeyField()&& sourceColumn.getOriginalRealTable()!=null && sourceColumn.getOriginalRealTable().length()>0 && !sourceColumn.getOriginalRealTable().equalsIgnoreCase(table.getRefTable())){
					MetaDataStructTable originalTable = dataStruct.getTableByKeyOrName(sourceColumn.getOriginalRealTable());
					MetaColumn originalColumn = MetaTableCache.getFullMetaTable(originalTable.getRefTable()).get(sourceColumn.getOriginalColumn());
					MetaColumn oidColumn = MetaTableCache.getFullMetaTable(table.getRefTable()).get("OID");// 为了简化处理，所有数据结构中的字段，关联字段都沿用OID，而不使用SOID
					WhereExp whereExp = new CompareExp(new ColumnExp(table, oidColumn), new ColumnExp(originalTable, originalColumn), 2);
					result.put(table, WhereExp.and(whereExp, result.get(table)));
				}
			}
		}

		// Struct-table clauses are merged for every table that has one, including tables this
		// source's columns never touched.
		Map<MetaDataStructTable, WhereExp> tableWhereExp = getStructTableWhereExpression(dataStruct);
		for (Map.Entry<MetaDataStructTable, WhereExp> entry : tableWhereExp.entrySet()) {
			MetaDataStructTable table = entry.getKey();
			result.put(table, WhereExp.and(entry.getValue(), result.get(table)));
		}

		return result;
	}

	public static Map<MetaDataStructTable, WhereExp> getStructTableWhereExpression(MetaDataStruct dataStruct) throws Throwable { // 数据结构的表，增加的where条件。
		Map<MetaDataStructTable, WhereExp> result = new HashMap<MetaDataStructTable, WhereExp>();

		for (MetaDataStructTable table : dataStruct.getTableCollection()) {
			String whereClause = table.getWhereClause();
			if (whereClause != null && whereClause.length() > 0) {
				// Struct-table clauses are parsed with the third argument true, whereas
				// source-column clauses use false.
				result.put(table, WhereExpUtils.parseWhereClause(whereClause, table, true, dataStruct));
			}
		}

		return result;
	}
}
