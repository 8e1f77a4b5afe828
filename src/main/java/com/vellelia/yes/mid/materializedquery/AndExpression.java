/*
 * Represents a conjunction of where-clause terms held in a list. It renders them as parameterized
 * SQL joined by and, tests a data table row against all of them, and compares itself with another
 * conjunction regardless of term order. Before rendering or comparing, the terms are sorted once
 * so that terms on CLIENTID, OID, SOID and POID come first, in that order; the sort flag makes
 * later calls skip the sort. Table, column and value lookups are delegated to the terms, and the
 * first term that matches wins.
 */
package com.vellelia.yes.mid.materializedquery;

import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AndExpression extends WhereExpression {
	/**
	 * Holds the terms. It starts with two and grows through addExpression, and getSubList hands
	 * out this same list.
	 */
	private List<WhereExpression> sub = null;

	public AndExpression(WhereExpression left, WhereExpression right) {

		// Fills the shared static priority map on every construction; repeated puts store the same
		// values.
		SystemFieldWherePriority.put("CLIENTID", Integer.valueOf(1));
		SystemFieldWherePriority.put("OID", Integer.valueOf(2));
		SystemFieldWherePriority.put("SOID", Integer.valueOf(3));
		SystemFieldWherePriority.put("POID", Integer.valueOf(4));

		sub = new ArrayList<WhereExpression>();
		sub.add(left);
		sub.add(right);
	}

	public void addExpression(WhereExpression expression) {
		sub.add(expression);
	}

	@Override
	public SqlString toSQL(boolean tableNamePrefix) throws Throwable {

		// 排序
		pSortAndExpression();
		// 生成sql
		SqlString stringBuilder = new SqlString(128);
		for (WhereExpression w : sub) {
			stringBuilder.append(" and ").append(w.toSQL(tableNamePrefix));
		}
		// Every term was prefixed with the separator, so the part before the first term is trimmed
		// here.
		stringBuilder.deleteLeft(4);
		return stringBuilder;
	}

	@Override
	public SqlString toSQL(SqlString sqlString, boolean tableNamePrefix)
			throws Throwable {

		// 排序
		pSortAndExpression();
		// 生成sql
		int size = this.sub.size();
		for (int i = 0; i < size; ++i) {
			WhereExpression w = sub.get(i);
			// Unlike the other overload, this writes into the caller's buffer and adds the
			// separator only between terms.
			if (i != 0) {
				sqlString.append(" and ");
			}
			w.toSQL(sqlString, tableNamePrefix);
		}

		return sqlString;
	}

	@Override
	public List<MetaTable> getMetaTables() {
		List<MetaTable> result = new ArrayList<MetaTable>();
		for (WhereExpression w : sub) {
			List<MetaTable> rightTables = w.getMetaTables();
			for (int i = 0; i < rightTables.size(); i++) {
				// Keeps tables in first-seen order and drops duplicates by list equality, so a
				// table used by several terms appears once.
				if (!result.contains(rightTables.get(i)))
					result.add(rightTables.get(i));
			}
		}
		return result;
	}

	@Override
	boolean isMatch(DataTable dataTable, int rowIndex, boolean isOriginal)
			throws Throwable {
		for (WhereExpression w : sub) {
			// Stops at the first term that fails, so later terms are not evaluated for that row.
			if (!w.isMatch(dataTable, rowIndex, isOriginal))
				return false;
		}
		return true;
	}

	@Override
	boolean isSame(WhereExpression whereExpression) throws Throwable{
		if (whereExpression instanceof AndExpression) {
			AndExpression tmp = (AndExpression) whereExpression;
			// Different counts rule out a one-to-one pairing of terms before any term is compared.
			if (this.sub.size() != tmp.sub.size()) {
				return false;
			}
			pSortAndExpression();
			tmp.pSortAndExpression();
			List<WhereExpression> remaining = new ArrayList<WhereExpression>(tmp.sub);
			for (int index = 0; index < this.sub.size(); index++) {
				// Order-insensitive matching: each term here must be the same as a distinct term
				// there, so (a and a) does not match (a and b).
				if (!removeExpression(remaining, sub.get(index))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private boolean removeExpression(List<WhereExpression> remaining,
			WhereExpression whereExpression) throws Throwable{
		for (int i = 0; i < remaining.size(); i++) {
			// Removing the matched term keeps it from pairing with a second term of this
			// conjunction.
			if (remaining.get(i).isSame(whereExpression)) {
				remaining.remove(i);
				return true;
			}
		}
		return false;
	}

	private boolean sort = false;

	private void pSortAndExpression() {

		if (sort) {
			return;
		}

		pSortAndExpression(sub);

		sort = true;
	}

	private static final Map<String, Integer> SystemFieldWherePriority = new ConcurrentHashMap<String, Integer>(
			4);

	/**
	 * Collections.sort is stable, so terms outside the priority map keep their relative order.
	 * Example: NAME, OID, CLIENTID becomes CLIENTID, OID, NAME.
	 */
	private void pSortAndExpression(List<WhereExpression> whereExpression) {

		Collections.sort(whereExpression, new Comparator<WhereExpression>() {

			@Override
			public int compare(WhereExpression arg1, WhereExpression arg2) {
				try {
					String key1 = arg1.getMetaColumn().getKey();
					String key2 = arg2.getMetaColumn().getKey();
					if (SystemFieldWherePriority.containsKey(key1)
							&& SystemFieldWherePriority.containsKey(key2)) {
						return SystemFieldWherePriority.get(key1).compareTo(
								SystemFieldWherePriority.get(key2));
					} else if (SystemFieldWherePriority.containsKey(key1)
							&& !SystemFieldWherePriority.containsKey(key2)) {
						return -1;
					} else if (!SystemFieldWherePriority.containsKey(key1)
							&& SystemFieldWherePriority.containsKey(key2)) {
						return 1;
					} else {
						return 0;
					}
				} catch (Throwable e) {
					// A term without a single column, such as a nested conjunction whose
					// getMetaColumn throws, compares as equal and so keeps its place.
					return 0;
				}
			}
		});
	}

	@Override
	public boolean hasMetaColumnWhereClause(MetaColumn metaColumn) {
		for (WhereExpression w : sub) {
			if (w.hasMetaColumnWhereClause(metaColumn)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public HashMap<String, MetaColumn> getMetaColumns() throws Throwable {

		HashMap<String, MetaColumn> fields = new HashMap<String, MetaColumn>();
		for (WhereExpression w : sub) {
			Iterator<MetaColumn> wFields = w.getMetaColumns().values()
					.iterator();
			while (wFields.hasNext()) {
				MetaColumn metaColumn = wFields.next();
				// When two terms share a column key, the first term's column object is kept.
				if (!fields.containsKey(metaColumn.getKey()))
					fields.put(metaColumn.getKey(), metaColumn);
			}

		}

		return fields;
	}

	@Override
	public Object getMetaColumnValue(MetaColumn metaColumn) {
		for (WhereExpression w : sub) {
			// Returns the value of the first term on the column, or null when no term has one.
			if (w.hasMetaColumnWhereClause(metaColumn)) {
				return w.getMetaColumnValue(metaColumn);
			}
		}
		return null;
	}

	@Override
	public MetaColumn getMetaColumn() throws Throwable {
		throw new Exception("不应该跑到这里");
	}

	public List<WhereExpression> getSubList() {
		return sub;
	}

}
