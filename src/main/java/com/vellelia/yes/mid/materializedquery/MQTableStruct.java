package com.vellelia.yes.mid.materializedquery;

import java.util.ArrayList;
import java.util.List;

/**
 * One source table of a materialized query: where its values go in the MQ rows and how it joins
 * to the table before it.
 */
public class MQTableStruct {
	public final MaterializedQueryStruct mqStruct;
	public final String tableName;
	public int oidColumnIndexInQuery = -1;

	public List<String> selectColumns = new ArrayList<String>();
	public List<Integer> selectColumnIndexes = new ArrayList<Integer>();
	public List<String> selectFormulas;
	public List<Integer> selectFormulaColumnIndexes;
	// columns of this table the MQ keeps without selecting them (OID, join columns)
	public List<String> joinColumnsNotInSelectItem;
	public List<Integer> joinColumnExtendColumnIndexes;
	// equalities joining this table to an earlier one; null when none
	public List<MQJoinStruct> andJoinStructs;
	public WhereExpression whereExpression;

	private Object[] emptyValues;

	MQTableStruct(MaterializedQueryStruct mqStruct, String tableName) {
		this.mqStruct = mqStruct;
		this.tableName = tableName;
	}

	void addFormula(String formula, int index) {
		if (selectFormulas == null) {
			selectFormulas = new ArrayList<String>();
			selectFormulaColumnIndexes = new ArrayList<Integer>();
		}
		selectFormulas.add(formula);
		selectFormulaColumnIndexes.add(index);
	}

	void addExtendColumn(String column, int index) {
		if (joinColumnsNotInSelectItem == null) {
			joinColumnsNotInSelectItem = new ArrayList<String>();
			joinColumnExtendColumnIndexes = new ArrayList<Integer>();
		}
		joinColumnsNotInSelectItem.add(column);
		joinColumnExtendColumnIndexes.add(index);
	}

	/** Result columns holding the parent's join keys. */
	public int[] getParentJoinColumnIndexes() {
		if (andJoinStructs == null)
			return new int[0];
		int[] result = new int[andJoinStructs.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = andJoinStructs.get(i).joinColumnIndexInSelect;
		return result;
	}

	/** This table's columns joining to its parent (length 0 when independent). */
	public String[] getJoinColumnNames() {
		if (andJoinStructs == null)
			return new String[0];
		String[] result = new String[andJoinStructs.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = andJoinStructs.get(i).columnName;
		return result;
	}

	/** The result columns matching getJoinColumnNames. */
	public String[] getJoinRefColumnNamesInQuery() {
		int[] indexes = getParentJoinColumnIndexes();
		String[] result = new String[indexes.length];
		for (int i = 0; i < result.length; i++)
			result[i] = mqStruct.columnNames[indexes[i]];
		return result;
	}

	/** Empty values of the result columns this table fills, null elsewhere. */
	public synchronized Object[] getEmptyValues() {
		if (emptyValues == null) {
			Object[] all = mqStruct.getEmptyValues();
			Object[] result = new Object[all.length];
			List<Integer> owned = new ArrayList<Integer>(selectColumnIndexes);
			if (selectFormulaColumnIndexes != null)
				owned.addAll(selectFormulaColumnIndexes);
			if (joinColumnExtendColumnIndexes != null)
				owned.addAll(joinColumnExtendColumnIndexes);
			for (int index : owned)
				result[index] = all[index];
			emptyValues = result;
		}
		return emptyValues;
	}

	/** MQ rows whose parent join columns match one of groupCount value tuples (flattened). */
	public String getLoadByJoinSql(int groupCount) {
		String[] columns = getJoinRefColumnNamesInQuery();
		StringBuilder sb = mqStruct.selectAll().append(" where ");
		for (int g = 0; g < groupCount; g++) {
			sb.append(g == 0 ? "(" : " or (");
			for (int i = 0; i < columns.length; i++) {
				if (i > 0)
					sb.append(" and ");
				sb.append(columns[i]).append("=?");
			}
			sb.append(")");
		}
		return sb.toString();
	}

	/** MQ rows by this table's OID. */
	public String getLoadByOIDSql(int count) {
		StringBuilder sb = mqStruct.selectAll().append(" where ").append(mqStruct.columnNames[oidColumnIndexInQuery]).append(" in (");
		for (int i = 0; i < count; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.append(")").toString();
	}
}
