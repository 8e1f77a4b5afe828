/*
 * Holds one request's in-memory copies of persisted tables and answers or applies single-table SQL
 * against them. Reads go through query, queryByOID and queryByWhereExpression. A lookup the cached
 * rows fully cover is answered in memory; otherwise query returns null so the database answers,
 * while the by-OID and by-where reads load the rows past the cache first. insert, update, delete
 * and saveDataTable change cached rows and mark tables changed and updated; every argument set
 * they cannot apply goes back through notProcessed. submit writes each changed table and then
 * clears all state, while rollback only clears.
 */
package com.vellelia.yes.mid.dbcache.structure;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.dbcache.CacheDBRequest;
import com.vellelia.yes.mid.dbcache.ICacheDBRequest;
import com.vellelia.yes.mid.dbcache.WhereExpressionForCache;
import com.vellelia.yes.mid.dbcache.commit.SubmitDataTable;
import com.vellelia.yes.mid.dbcache.config.IgnoreSqlCacheSetting;
import com.vellelia.yes.mid.dbcache.datatable.CacheDataTable;
import com.vellelia.yes.mid.dbcache.datatable.DataTableExUtil;
import com.vellelia.yes.mid.dbcache.datatable.DataTableResultSetUtil;
import com.vellelia.yes.mid.dbcache.datatable.OrderByUtil;
import com.vellelia.yes.mid.dbcache.datatable.ValueDiff;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedDelete;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedInsert;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedOther;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSelect;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSql;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedUpdate;
import com.vellelia.yes.mid.dbcache.preload.PreLoadData;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yes.struct.abstractdatatable.SortCriteria;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.DoubleValue;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.NullValue;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Addition;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

/**
 * The in-memory database of one request. Single-table statements keyed by OID (or by a document
 * SOID whose rows are all loaded) are answered from and applied to the cached tables; the changed
 * rows are written at submit. Statements it cannot handle first get the pending changes of their
 * tables written, and an update then drops those tables from the cache.
 */
public class CacheDB {
	public final IDBManager dbManager;
	/**
	 * Keyed by table name ignoring case; an entry leaves only through an update the cache does not
	 * handle, a write of a table holding deltas, or clear.
	 */
	private final HashMapIgnoreCase<CacheTable> tables = new HashMapIgnoreCase<CacheTable>();
	/**
	 * Identity keys work because ParsedSqls keeps a single ParsedSelect per SQL text.
	 */
	private final IdentityHashMap<ParsedSelect, CacheQuery> cacheQuerys = new IdentityHashMap<ParsedSelect, CacheQuery>();
	/**
	 * Used as a set (name to itself) of tables written in this request, whether by the cache or by
	 * statements passed to the database.
	 */
	private final HashMapIgnoreCase<String> updatedTables = new HashMapIgnoreCase<String>();
	/**
	 * Per table, the SOIDs of rows inserted through the cache; isCovered and ensureLoaded treat
	 * such a document as present without loading it.
	 */
	private final HashMapIgnoreCase<Set<Long>> newInsertSOIDs = new HashMapIgnoreCase<Set<Long>>();
	/**
	 * Entries are "lowercased table#oid", so the table name's case does not matter.
	 */
	private final Set<String> checkedVerIDs = new HashSet<String>();
	/**
	 * Entries are "formKey#oid", with the form key kept in its own case.
	 */
	private final HashMap<String, Object> billEntities = new HashMap<String, Object>();
	/** the document a missed select was reading: the rows that come back are all its rows */
	private ParsedSelect pendingSelect;
	/**
	 * Set only together with pendingSelect and pendingSOID; a null table name means nothing is
	 * pending.
	 */
	private String pendingSOIDTable;
	private Long pendingSOID;

	public CacheDB(IDBManager dbManager) {
		this.dbManager = dbManager;
	}

	// ---- tables

	public CacheTable getCacheTable(String tableName, boolean createIfAbsent) throws Throwable {
		// A first request creates the entry even for a table that cannot be cached, so the
		// metadata lookup runs once per name.
		CacheTable result = tables.get(tableName);
		if (result == null && createIfAbsent) {
			MetaTable metaTable = MetaTableCache.getFullMetaTable(tableName);
			// Caching needs persisted metadata and a table not excluded by IgnoreSqlCacheSetting.
			boolean cacheable = metaTable != null && metaTable.isPersist() && IgnoreSqlCacheSetting.isSupportCacheTable(tableName);
			result = new CacheTable(this, tableName, metaTable, cacheable);
			tables.put(tableName, result);
		}
		return result;
	}

	private CacheTable getCacheableTable(String tableName) throws Throwable {
		CacheTable table = tableName == null ? null : getCacheTable(tableName, true);
		// A table also needs an OID column to be usable; null sends the caller to the database.
		return table != null && table.cacheable && table.oidIndex >= 0 ? table : null;
	}

	public boolean isUpdatedTable(String tableName) {
		return updatedTables.containsKey(tableName);
	}

	private void setUpdated(String tableName) {
		updatedTables.put(tableName, tableName);
	}

	public CacheQuery getCacheQuery(ParsedSelect select) {
		// Any other select drops the pending document, so rows arriving for a different query
		// never mark it as loaded.
		if (select != pendingSelect) {
			pendingSOIDTable = null;
		}
		CacheQuery result = cacheQuerys.get(select);
		if (result == null) {
			result = new CacheQuery(select);
			cacheQuerys.put(select, result);
		}
		return result;
	}

	public boolean isNewInsertSOID(String tableName, Long soid) {
		Set<Long> soids = newInsertSOIDs.get(tableName);
		return soids != null && soids.contains(soid);
	}

	public boolean hasCheckVerID(Long oid, String tableName) {
		return checkedVerIDs.contains(tableName.toLowerCase() + "#" + oid);
	}

	public void setCheckVerID(Long oid, String tableName) {
		checkedVerIDs.add(tableName.toLowerCase() + "#" + oid);
	}

	public Object getCacheBillEntity(String formKey, Long oid) {
		return billEntities.get(formKey + "#" + oid);
	}

	public void cacheBillEntity(String formKey, Long oid, Object billEntity) {
		billEntities.put(formKey + "#" + oid, billEntity);
	}

	// ---- queries

	/** The answer from the cached rows, or null when the cache does not hold all rows asked for. */
	public ResultSet query(ParsedSelect select, QueryArguments args) throws Throwable {
		// Cleared at every query, so only the latest miss can mark a document.
		pendingSOIDTable = null;
		// "select *", LIMIT and a FROM that is not a table are always left to the database.
		if (select.getTable() == null || select.isSelectAll() || select.getLimit() != null) {
			return null;
		}
		CacheTable table = getCacheableTable(select.getTable().getName());
		if (table == null) {
			return null;
		}
		DataTableMetaData md = table.dataTable.getMetaData();
		List<Cond> conds = new ArrayList<Cond>();
		// collect checks the WHERE shape and resolve fills in this call's values; either failing
		// means no cached answer.
		if (!collect(select.getWhere(), md, conds) || !resolve(select, conds, args, md)) {
			return null;
		}
		if (!isCovered(table, conds)) {
			// remember a document read, so that the rows coming back mark it as loaded
			Cond soid = conds.size() == 1 && conds.get(0).columnIndex == table.soidIndex && conds.get(0).op == WhereExpressionForCache.EQ ? conds.get(0) : null;
			if (soid != null && soid.values[0] != null) {
				pendingSelect = select;
				pendingSOIDTable = table.tableName;
				pendingSOID = TypeConvertor.toLong(soid.values[0]);
			}
			return null;
		}
		// select list: plain columns of the table, named as in the table
		List<Integer> columns = new ArrayList<Integer>();
		for (Object item : select.getPlainSelect().getSelectItems()) {
			Expression e = ((SelectExpressionItem) item).getExpression();
			String alias = ((SelectExpressionItem) item).getAlias();
			String name = ((Column) e).getColumnName();
			int index = md.findColumnIndexByKey(name);
			// An alias other than the column's own name (case aside), or an unknown column, sends
			// the select to the database.
			if (index < 0 || (alias != null && !alias.equalsIgnoreCase(name))) {
				return null;
			}
			columns.add(index);
		}
		List<Integer> rows = filter(table.dataTable, conds);
		for (int rowIndex : rows) {
			for (int column : columns) {
				// A ValueDiff cell holds only a pending delta, not the stored value, so the answer
				// is unknown whenever a selected cell has one.
				if (table.dataTable.getRowByIndex(rowIndex).getDataList()[column] instanceof ValueDiff) {
					return null;
				}
			}
		}
		List<?> orderByElements = select.getOrderByElements();
		if (orderByElements != null && !orderByElements.isEmpty()) {
			List<OrderBy> orderBys = new ArrayList<OrderBy>();
			for (Object o : orderByElements) {
				OrderByElement element = (OrderByElement) o;
				if (!(element.getExpression() instanceof Column)) {
					return null;
				}
				String name = ((Column) element.getExpression()).getColumnName();
				int index = md.findColumnIndexByKey(name);
				if (index < 0) {
					return null;
				}
				orderBys.add(new OrderBy(name, index, element.isAsc()));
			}
			// Sorts the matched view indexes in place; any ORDER BY item that is not a known
			// column has already returned null.
			OrderByUtil.orderBy(rows, orderBys, table.dataTable);
		}
		// The result set reads the cached table through the chosen column and row indexes.
		return DataTableResultSetUtil.newResultSet(select, toArray(columns), table.dataTable, toArray(rows));
	}

	/** Called when rows of a missed select were taken into the table. */
	void afterPreLoad(CacheTable table) {
		// Marks the document only when the rows went into the table the missed select was reading,
		// and always resets, so one miss marks at most one load.
		if (pendingSOIDTable != null && pendingSOIDTable.equalsIgnoreCase(table.tableName)) {
			table.setSOIDLoaded(pendingSOID);
		}
		pendingSOIDTable = null;
	}

	public DataTable queryByOID(String tableKey, Long oid) throws Throwable {
		CacheTable table = getCacheableTable(tableKey);
		if (table == null) {
			return null;
		}
		// Loads only when the OID is neither known nor held by a row inserted in this request
		// (state 1).
		if (!table.existOID(oid) && !isNewInsertOID(table, oid)) {
			loadOID(table, oid);
		}
		List<Integer> rows = new ArrayList<Integer>();
		Row row = table.getRowByOID(oid);
		// A deleted or still-missing row gives an empty table rather than null.
		if (row != null && !row.isDeleted()) {
			rows.add(viewIndexOf(table.dataTable, row));
		}
		return CacheDataTable.newInstance(table.dataTable, toArray(rows));
	}

	public DataTable queryByWhereExpression(String tableKey, WhereExpressionForCache where, SortCriteria[] sortCriterias) throws Throwable {
		CacheTable table = getCacheableTable(tableKey);
		if (table == null) {
			return null;
		}
		ensureLoaded(table, where);
		// fastFilter yields the matching view indexes, which are copied into a table detached from
		// the cache.
		DataTable result = CacheDataTable.newInstance(table.dataTable, where.fastFilter(table.dataTable));
		if (sortCriterias != null && sortCriterias.length > 0) {
			result.setSort(sortCriterias);
			result.sort();
		}
		return result;
	}

	public void addPreLoadingArgument(String tableKey, WhereExpressionForCache where) throws Throwable {
		CacheTable table = getCacheableTable(tableKey);
		if (table != null) {
			ensureLoaded(table, where);
		}
	}

	private void ensureLoaded(CacheTable table, WhereExpressionForCache where) throws Throwable {
		// An OID decides first, then an SOID, then the general column conditions.
		if (!where.oid.equals(WhereExpressionForCache.Long_NotExist)) {
			if (!table.existOID(where.oid) && !isNewInsertOID(table, where.oid)) {
				loadOID(table, where.oid);
			}
		} else if (!where.soid.equals(WhereExpressionForCache.Long_NotExist)) {
			// After the load the SOID is marked as loaded even when no rows came back, so later
			// lookups of the same document skip the database.
			if (!table.existSOID(where.soid) && !isNewInsertSOID(table.tableName, where.soid) && table.soidIndex >= 0) {
				load(table, table.soidIndex, where.soid);
				table.setSOIDLoaded(where.soid);
			}
		} else {
			// A general where has no coverage record, so it is read from the database on every
			// call.
			load(table, where);
		}
	}

	private boolean isNewInsertOID(CacheTable table, Long oid) {
		Row row = table.getRowByOID(oid);
		return row != null && row.getState() == 1;
	}

	/** Reads the row of the OID, together with the other OIDs preloaded on this thread for the table. */
	private void loadOID(CacheTable table, Long oid) throws Throwable {
		// The batch comes from this thread's preload data: OIDs {7, 8, 9} become "OID in (?,?,?)",
		// read in one query.
		Long[] oids = PreLoadData.getPreLoadOID(table.tableName, oid);
		if (oids == null) {
			load(table, table.oidIndex, oid);
			return;
		}
		SqlString sql = new SqlString().append(table.dataTable.getMetaData().getColumnInfo(table.oidIndex).getColumnKey()).append(" in (");
		for (int i = 0; i < oids.length; i++) {
			sql.append(i == 0 ? "" : ",").appendPara(oids[i]);
		}
		loadWhere(table, sql.append(")"));
	}

	/** Reads the rows with column = value from the database (past the cache) into the table. */
	private void load(CacheTable table, int columnIndex, Object value) throws Throwable {
		String column = table.dataTable.getMetaData().getColumnInfo(columnIndex).getColumnKey();
		SqlString sql = new SqlString().append(column).append("=").appendPara(value);
		loadWhere(table, sql);
	}

	private void load(CacheTable table, WhereExpressionForCache where) throws Throwable {
		// operationIDs index this array, so id 2 becomes "=" and id 5 becomes "<>".
		String[] ops = { null, ">=", "=", "<=", ">", "<>", "<" };
		SqlString sql = new SqlString();
		int size = where.columnNames == null ? 0 : where.columnNames.length;
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				sql.append(" and ");
			}
			sql.append(where.columnNames[i]).append(ops[where.operationIDs[i]]).appendPara(where.columnValues[i]);
		}
		// With no columns the whole table is read, without a WHERE.
		loadWhere(table, size == 0 ? null : sql);
	}

	private void loadWhere(CacheTable table, SqlString where) throws Throwable {
		// With no default select for the table nothing is loaded.
		SqlString select = MetaTableCache.getDefaultSelect(table.tableName, dbManager);
		if (select == null) {
			return;
		}
		// The default select's own parameters come first and the WHERE's follow, matching the
		// order of the placeholders in the joined text.
		List<Object> args = new ArrayList<Object>(select.getParameterListNotNull());
		String sql = select.getSql();
		if (where != null) {
			sql = sql + " where " + where.getSql();
			args.addAll(where.getParameterListNotNull());
		}
		ICacheDBRequest request = dbManager.getCacheDBRequest();
		// The cache is switched off for this read so the query reaches the database; the finally
		// puts the flag back even when the query fails.
		Boolean org = request.stopLocalIsUseCacheDB();
		try {
			table.appendPreLoad(dbManager.execPrepareQuery(sql, args));
		} finally {
			request.restoreLocalIsUseCacheDB(org);
		}
	}

	// ---- writes

	public int insert(ParsedInsert insert, List<QueryArguments> argsList, List<QueryArguments> notProcessed) throws Throwable {
		CacheTable table = getCacheableTable(insert.getTableName());
		// An uncacheable table hands every argument set back for the database.
		if (table == null) {
			notProcessed.addAll(argsList);
			return 0;
		}
		DataTableMetaData md = table.dataTable.getMetaData();
		List<String> names = insert.getColumnNames();
		int[] indexes = new int[names.size()];
		for (int i = 0; i < indexes.length; i++) {
			// A single unknown column sends the whole statement back.
			indexes[i] = md.findColumnIndexByKey(names.get(i));
			if (indexes[i] < 0) {
				notProcessed.addAll(argsList);
				return 0;
			}
		}
		int result = 0;
		for (QueryArguments args : argsList) {
			Object[] values = new Object[indexes.length];
			Long oid = null;
			boolean ok = true;
			for (int i = 0; i < indexes.length && ok; i++) {
				// Each value must be a parameter or a literal; anything else leaves this argument
				// set to the database.
				Object[] v = value(insert, insert.getValues().get(i), args);
				ok = v != null;
				if (ok) {
					values[i] = TypeConvertor.toDataType(md.getColumnInfo(indexes[i]).getDataType(), v[0]);
					if (indexes[i] == table.oidIndex) {
						oid = TypeConvertor.toLong(values[i]);
					}
				}
			}
			Row old = oid == null ? null : table.getRowByOID(oid);
			// Without an OID, or when a live row already has it, the insert is left to the
			// database; a deleted row with the same OID does not stop it.
			if (!ok || oid == null || (old != null && !old.isDeleted())) {
				notProcessed.add(args);
				continue;
			}
			Row row = DataTableExUtil.appendDataTable(table.dataTable);
			// Defaults first, then the statement's columns, then the OID, so the statement's
			// values win over the defaults.
			setDefaultValues(table, row.getDataList());
			for (int i = 0; i < indexes.length; i++) {
				row.getDataList()[indexes[i]] = values[i];
			}
			row.getDataList()[table.oidIndex] = oid;
			table.putRow(oid, row);
			// The row's document is recorded as newly inserted, so reads of that SOID need no
			// database load.
			if (table.soidIndex >= 0 && row.getDataList()[table.soidIndex] != null) {
				Long soid = TypeConvertor.toLong(row.getDataList()[table.soidIndex]);
				Set<Long> soids = newInsertSOIDs.get(table.tableName);
				if (soids == null) {
					soids = new HashSet<Long>();
					newInsertSOIDs.put(table.tableName, soids);
				}
				soids.add(soid);
			}
			table.changed = true;
			result++;
		}
		// Marked updated even when no row was taken.
		setUpdated(table.tableName);
		return result;
	}

	private static void setDefaultValues(CacheTable table, Object[] data) throws Throwable {
		MetaTable metaTable = MetaTableCache.getFullMetaTable(table.tableName);
		Object[] defaults = NewRowDefaultValuesCache.getDefaultValues(table.tableName);
		DataTableMetaData md = table.dataTable.getMetaData();
		int i = 0;
		// The defaults are positional over the visible, persisted, saved columns of the metadata,
		// so i advances only for those; reading stops once the defaults run out.
		for (Iterator<MetaColumn> it = metaTable.iterator(); it.hasNext() && i < defaults.length;) {
			MetaColumn column = it.next();
			if (column.isHidden() || !column.isPersist() || column.isIgnoreSave()) {
				continue;
			}
			int index = md.findColumnIndexByKey(column.getBindingDBColumnName());
			if (index >= 0) {
				data[index] = defaults[i];
			}
			i++;
		}
	}

	public int update(ParsedUpdate update, List<QueryArguments> argsList, List<QueryArguments> notProcessed) throws Throwable {
		CacheTable table = getCacheableTable(update.getTableName());
		List<Cond> conds = new ArrayList<Cond>();
		DataTableMetaData md = table == null ? null : table.dataTable.getMetaData();
		if (table == null || !collect(update.getWhere(), md, conds)) {
			notProcessed.addAll(argsList);
			return 0;
		}
		List<String> names = update.getColumnNames();
		int[] indexes = new int[names.size()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = md.findColumnIndexByKey(names.get(i));
			// Changing the OID or SOID column would break the row and document lookups, so such an
			// update goes to the database.
			if (indexes[i] < 0 || indexes[i] == table.oidIndex || indexes[i] == table.soidIndex) {
				notProcessed.addAll(argsList);
				return 0;
			}
		}
		int result = 0;
		for (QueryArguments args : argsList) {
			// new values first: a SET value the cache cannot work out leaves the statement to the database
			Object[] values = new Object[indexes.length];
			boolean[] diffs = new boolean[indexes.length];
			// Coverage is checked for each argument set, since its values decide which OIDs or
			// document are meant.
			boolean ok = resolve(update, conds, args, md) && isCovered(table, conds);
			for (int i = 0; i < indexes.length && ok; i++) {
				Expression e = update.getValues().get(i);
				Expression delta = diffOf(e, names.get(i));
				// For "Amount = Amount - ?" the delta is the parameter, and the Subtraction check
				// below negates it: an argument of 5 gives -5.
				Object[] v = value(update, delta != null ? delta : e, args);
				ok = v != null;
				if (ok) {
					diffs[i] = delta != null;
					values[i] = TypeConvertor.toDataType(md.getColumnInfo(indexes[i]).getDataType(), v[0]);
					if (diffs[i] && e instanceof Subtraction) {
						values[i] = negate(values[i]);
					}
				}
			}
			if (!ok) {
				notProcessed.add(args);
				continue;
			}
			for (int rowIndex : filter(table.dataTable, conds)) {
				Row row = table.dataTable.getRowByIndex(rowIndex);
				// Read before prepareUpdate, which may change the row's state.
				boolean isNew = row.getState() == 1;
				DataTableExUtil.prepareUpdate(row);
				Object[] data = row.getDataList();
				for (int i = 0; i < indexes.length; i++) {
					Object value = values[i];
					if (diffs[i]) {
						Object current = data[indexes[i]];
						// A row inserted in this request has a known value, so the delta is
						// applied now: 10 with -5 gives 5.
						if (isNew) {
							value = addDiff(current, value);
						} else {
							// A stored row's value is unknown, so deltas accumulate in a
							// ValueDiff: +3 and then -5 give +-2, and hasDiff makes write drop the
							// table afterwards.
							value = new ValueDiff(current instanceof ValueDiff ? addDiff(((ValueDiff) current).value, value) : value);
							table.hasDiff = true;
						}
					}
					data[indexes[i]] = value;
				}
				table.changed = true;
				result++;
			}
		}
		setUpdated(table.tableName);
		return result;
	}

	public int delete(ParsedDelete delete, List<QueryArguments> argsList, List<QueryArguments> notProcessed) throws Throwable {
		CacheTable table = getCacheableTable(delete.getTableName());
		List<Cond> conds = new ArrayList<Cond>();
		DataTableMetaData md = table == null ? null : table.dataTable.getMetaData();
		if (table == null || !collect(delete.getWhere(), md, conds)) {
			notProcessed.addAll(argsList);
			return 0;
		}
		int result = 0;
		for (QueryArguments args : argsList) {
			// Each argument set needs resolvable values and rows the cache holds completely.
			if (!resolve(delete, conds, args, md) || !isCovered(table, conds)) {
				notProcessed.add(args);
				continue;
			}
			List<Integer> rows = filter(table.dataTable, conds);
			// Deleting from the last match backwards keeps the earlier view indexes valid.
			for (int i = rows.size() - 1; i >= 0; i--) {
				Row row = table.dataTable.getRowByIndex(rows.get(i));
				// A row inserted in this request also loses its OID entry, so the OID counts as
				// unknown again.
				if (row.getState() == 1) {
					table.removeRow(TypeConvertor.toLong(row.getDataList()[table.oidIndex]));
				}
				table.dataTable.delete(rows.get(i));
				table.changed = true;
				result++;
			}
		}
		setUpdated(table.tableName);
		return result;
	}

	/**
	 * Takes the changed rows of a table the caller would otherwise save itself. False when the
	 * table is not cached.
	 */
	public boolean saveDataTable(DataTable dataTable, String tableName, MetaTable metaTable, Object causeCacheObject) throws Throwable {
		CacheTable table = getCacheableTable(tableName);
		DataTableMetaData srcMd = dataTable.getMetaData();
		// A source table without an OID column cannot be matched to cached rows.
		int srcOID = srcMd.findColumnIndexByKey("OID");
		if (table == null || srcOID < 0) {
			return false;
		}
		DataTableMetaData md = table.dataTable.getMetaData();
		int count = srcMd.getColumnCount();
		int[] indexes = new int[count];
		for (int i = 0; i < count; i++) {
			// Maps each source column to the cached column with the same key, or -1 when the cache
			// lacks it; copy skips those.
			indexes[i] = md.findColumnIndexByKey(srcMd.getColumnInfo(i).getColumnKey());
		}
		List<Row> rows = DataTableExUtil.getAllDataList(dataTable);
		// A first pass checks every row before anything changes: a new row whose OID is already
		// live makes the whole save fall back to the caller.
		for (Row src : rows) {
			Long oid = TypeConvertor.toLong(src.getDataList()[srcOID]);
			Row row = table.getRowByOID(oid);
			if (src.getState() == 1 && row != null && !row.isDeleted()) {
				return false;
			}
		}
		for (Row src : rows) {
			int state = src.getState();
			// Unchanged rows need nothing.
			if (state == 0) {
				continue;
			}
			Long oid = TypeConvertor.toLong(src.getDataList()[srcOID]);
			Row row = table.getRowByOID(oid);
			// A modified or deleted row not yet cached is rebuilt in state 0 from its original
			// values, so the write treats it as a stored row; a new row starts from the defaults.
			if (state == 1 || row == null || row.isDeleted()) {
				row = DataTableExUtil.appendDataTable(table.dataTable);
				if (state == 1) {
					setDefaultValues(table, row.getDataList());
				} else {
					row.setState(0);
					copy(src.getOriginalDataList(), row.getDataList(), indexes);
				}
				row.getDataList()[table.oidIndex] = oid;
				table.putRow(oid, row);
			}
			// State 3 deletes the cached row.
			if (state == 3) {
				table.dataTable.delete(viewIndexOf(table.dataTable, row));
			} else {
				DataTableExUtil.prepareUpdate(row);
				copy(src.getDataList(), row.getDataList(), indexes);
			}
			table.changed = true;
		}
		setUpdated(table.tableName);
		return true;
	}

	private static void copy(Object[] src, Object[] target, int[] indexes) {
		for (int i = 0; i < indexes.length; i++) {
			if (indexes[i] >= 0) {
				target[indexes[i]] = src[i];
			}
		}
	}

	/**
	 * A statement the cache does not handle: the pending changes of its tables are written first;
	 * after an update those tables leave the cache. Unknown tables mean all tables.
	 */
	public void submitByNotSuportCacheSql(CacheDBRequest request, ParsedSql parsedSql, QueryArguments args, List<QueryArguments> argsList, boolean isUpdate) throws Throwable {
		List<String> names = parsedSql.getTableNames();
		// Unparseable text, or a statement naming no table, affects every cached table.
		boolean all = parsedSql instanceof ParsedOther || names.isEmpty();
		List<CacheTable> affected = new ArrayList<CacheTable>();
		for (CacheTable table : tables.values()) {
			if (all || containsIgnoreCase(names, table.tableName)) {
				affected.add(table);
			}
		}
		for (CacheTable table : affected) {
			// Pending changes are written first, so the database statement sees them.
			if (table.changed) {
				write(request, table, false);
			}
		}
		if (isUpdate) {
			for (CacheTable table : affected) {
				// After an update the affected tables leave the cache, and their next use reloads
				// them from the database.
				tables.remove(table.tableName);
			}
			for (String name : names) {
				setUpdated(name);
			}
			if (all) {
				// With all tables affected, every cached query state is dropped as well.
				cacheQuerys.clear();
				for (CacheTable table : affected) {
					setUpdated(table.tableName);
				}
			}
		}
	}

	private static boolean containsIgnoreCase(List<String> names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private void write(CacheDBRequest request, CacheTable table, boolean isLastUpdateBeforeCommit) throws Throwable {
		// Deleted rows are made visible for the save so that their deletes are written; the
		// finally hides them again.
		table.dataTable.setShowDeleted(true);
		try {
			SubmitDataTable.saveDataTableData(request, dbManager, table.dataTable, table.tableName, isLastUpdateBeforeCommit);
		} finally {
			table.dataTable.setShowDeleted(false);
		}
		table.accept();
		// After a write a table with deltas no longer holds the stored values, so it leaves the
		// cache.
		if (table.hasDiff) {
			// the stored values now differ from the cached ones by the deltas
			tables.remove(table.tableName);
		}
	}

	/** Writes every changed table (delete, update with version check, insert), then forgets all. */
	public void submit(CacheDBRequest request) throws Throwable {
		try {
			// Iterates over a copy because write can remove tables from the map.
			for (CacheTable table : new ArrayList<CacheTable>(tables.values())) {
				if (table.changed) {
					write(request, table, true);
				}
			}
		} finally {
			// All state is dropped even when a write fails.
			clear();
		}
	}

	/**
	 * Drops every change without writing anything.
	 */
	public void rollback(CacheDBRequest request) {
		clear();
	}

	private void clear() {
		tables.clear();
		cacheQuerys.clear();
		updatedTables.clear();
		newInsertSOIDs.clear();
		checkedVerIDs.clear();
		billEntities.clear();
		// pendingSelect and pendingSOID stay as they are; a null table name is enough to make
		// afterPreLoad do nothing.
		pendingSOIDTable = null;
	}

	// ---- conditions

	/** One condition column op value(s); values are filled per argument set by resolve. */
	private static class Cond {
		/**
		 * Column index in the cached table's metadata; -1 makes collect fail.
		 */
		int columnIndex;
		/**
		 * One of the WhereExpressionForCache operation constants; an IN list is stored as EQ with
		 * several expressions.
		 */
		int op;
		List<Expression> expressions = new ArrayList<Expression>();
		/**
		 * Refilled by resolve for each argument set; a row matches when any value compares true.
		 */
		Object[] values;
	}

	/** Splits an AND chain of column comparisons; false for anything else. */
	private static boolean collect(Expression e, DataTableMetaData md, List<Cond> conds) {
		// A missing WHERE is never handled by the cache.
		if (e == null) {
			return false;
		}
		if (e instanceof Parenthesis) {
			// NOT before a parenthesis or an AND fails; only plain AND chains are taken.
			return !((Parenthesis) e).isNot() && collect(((Parenthesis) e).getExpression(), md, conds);
		}
		if (e instanceof AndExpression) {
			return !((AndExpression) e).isNot() && collect(((AndExpression) e).getLeftExpression(), md, conds)
					&& collect(((AndExpression) e).getRightExpression(), md, conds);
		}
		if (e instanceof InExpression) {
			InExpression in = (InExpression) e;
			// NOT IN, a non-column left side or a sub-select list fails.
			if (in.isNot() || !(in.getLeftExpression() instanceof Column) || !(in.getItemsList() instanceof ExpressionList)) {
				return false;
			}
			Cond cond = new Cond();
			cond.columnIndex = md.findColumnIndexByKey(((Column) in.getLeftExpression()).getColumnName());
			cond.op = WhereExpressionForCache.EQ;
			for (Object o : ((ExpressionList) in.getItemsList()).getExpressions()) {
				cond.expressions.add((Expression) o);
			}
			conds.add(cond);
			return cond.columnIndex >= 0 && !cond.expressions.isEmpty();
		}
		// Any other operator, such as OR or LIKE, gives 0 and fails.
		int op = e instanceof EqualsTo ? WhereExpressionForCache.EQ : e instanceof NotEqualsTo ? WhereExpressionForCache.NE
				: e instanceof GreaterThan ? WhereExpressionForCache.GT : e instanceof GreaterThanEquals ? WhereExpressionForCache.GE
				: e instanceof MinorThan ? WhereExpressionForCache.LT : e instanceof MinorThanEquals ? WhereExpressionForCache.LE : 0;
		if (op == 0 || ((BinaryExpression) e).isNot()) {
			return false;
		}
		Expression left = ((BinaryExpression) e).getLeftExpression();
		Expression right = ((BinaryExpression) e).getRightExpression();
		if (!(left instanceof Column)) {
			Expression tmp = left;
			left = right;
			right = tmp;
			// "5 < Amount" becomes "Amount > 5"; = and <> stay as they are.
			op = op == WhereExpressionForCache.GT ? WhereExpressionForCache.LT : op == WhereExpressionForCache.LT ? WhereExpressionForCache.GT
					: op == WhereExpressionForCache.GE ? WhereExpressionForCache.LE : op == WhereExpressionForCache.LE ? WhereExpressionForCache.GE : op;
		}
		// Comparing two columns, or two non-columns, fails.
		if (!(left instanceof Column) || right instanceof Column) {
			return false;
		}
		Cond cond = new Cond();
		cond.columnIndex = md.findColumnIndexByKey(((Column) left).getColumnName());
		cond.op = op;
		cond.expressions.add(right);
		conds.add(cond);
		return cond.columnIndex >= 0;
	}

	/** Fills the condition values from the arguments; false when one is not a plain value. */
	private static boolean resolve(ParsedSql sql, List<Cond> conds, QueryArguments args, DataTableMetaData md) {
		for (Cond cond : conds) {
			int dataType = md.getColumnInfo(cond.columnIndex).getDataType();
			cond.values = new Object[cond.expressions.size()];
			for (int i = 0; i < cond.values.length; i++) {
				Object[] v = value(sql, cond.expressions.get(i), args);
				// A NULL argument or literal, or an expression that is not a plain value, makes
				// resolve fail, and the caller then leaves the statement to the database.
				if (v == null || v[0] == null) {
					return false;
				}
				// Converted to the column's type so the column's compare gets like values.
				cond.values[i] = TypeConvertor.toDataType(dataType, v[0]);
			}
		}
		return true;
	}

	/** {value} of a parameter or literal, null when the expression is something else. */
	private static Object[] value(ParsedSql sql, Expression e, QueryArguments args) {
		if (e instanceof JdbcParameter) {
			int index = sql.getParameterIndex((JdbcParameter) e);
			// The ? is located by identity among the statement's parameters; a missing one or a
			// short argument list gives null.
			return index < 0 || args == null || index >= args.size() ? null : new Object[] { args.get(index) };
		} else if (e instanceof LongValue) {
			return new Object[] { ((LongValue) e).getValue() };
		} else if (e instanceof DoubleValue) {
			// Built from the literal's text so BigDecimal keeps its written digits.
			return new Object[] { new BigDecimal(((DoubleValue) e).getStringValue()) };
		} else if (e instanceof StringValue) {
			return new Object[] { ((StringValue) e).getValue() };
		} else if (e instanceof NullValue) {
			// {null} means a SQL NULL, unlike a plain null, which means "not a value".
			return new Object[] { null };
		}
		return null;
	}

	/** The delta of "col + x" / "col - x" on the same column, else null. */
	private static Expression diffOf(Expression e, String column) {
		if (e instanceof Addition || e instanceof Subtraction) {
			Expression left = ((BinaryExpression) e).getLeftExpression();
			// Only the column on the left counts, so "? + Amount" is not treated as a delta.
			if (left instanceof Column && ((Column) left).getColumnName().equalsIgnoreCase(column)) {
				return ((BinaryExpression) e).getRightExpression();
			}
		}
		return null;
	}

	static Object addDiff(Object base, Object delta) {
		if (base instanceof Integer && delta instanceof Integer) {
			return (Integer) base + (Integer) delta;
		}
		if (base instanceof Long && delta instanceof Long) {
			return (Long) base + (Long) delta;
		}
		// Mixed types add as BigDecimal with null as 0, then go back to the base's type: Integer
		// 10 plus 2.5 gives 12.
		BigDecimal sum = TypeConvertor.toBigDecimal(base == null ? 0 : base).add(TypeConvertor.toBigDecimal(delta == null ? 0 : delta));
		return base instanceof Integer ? (Object) sum.intValue() : base instanceof Long ? (Object) sum.longValue() : sum;
	}

	private static Object negate(Object value) {
		return value instanceof Integer ? (Object) (-(Integer) value) : value instanceof Long ? (Object) (-(Long) value)
				: TypeConvertor.toBigDecimal(value).negate();
	}

	/** The cache holds every row the conditions can match: an OID it knows, or a loaded document. */
	private boolean isCovered(CacheTable table, List<Cond> conds) {
		for (Cond cond : conds) {
			// Only equalities can prove coverage; other conditions just narrow the rows.
			if (cond.op != WhereExpressionForCache.EQ) {
				continue;
			}
			if (cond.columnIndex == table.oidIndex) {
				boolean all = true;
				for (Object v : cond.values) {
					// Every OID in the list must be known: IN (7, 8) with 8 unknown is not covered
					// by the OID condition.
					all &= table.existOID(TypeConvertor.toLong(v));
				}
				if (all) {
					return true;
				}
			} else if (cond.columnIndex == table.soidIndex && cond.values.length == 1) {
				Long soid = TypeConvertor.toLong(cond.values[0]);
				if (table.existSOID(soid) || isNewInsertSOID(table.tableName, soid)) {
					return true;
				}
			}
		}
		return false;
	}

	/** View indexes of the visible rows matching every condition. */
	private static List<Integer> filter(DataTable dataTable, List<Cond> conds) {
		List<Integer> result = new ArrayList<Integer>();
		DataTableMetaData md = dataTable.getMetaData();
		int size = dataTable.size();
		for (int r = 0; r < size; r++) {
			Object[] data = dataTable.getRowByIndex(r).getDataList();
			boolean match = true;
			for (Iterator<Cond> it = conds.iterator(); it.hasNext() && match;) {
				Cond cond = it.next();
				ColumnInfo column = md.getColumnInfo(cond.columnIndex);
				Object value = data[cond.columnIndex];
				boolean any = false;
				for (Object v : cond.values) {
					// Null cells and pending deltas never match; any value of an IN list is
					// enough.
					any |= value != null && !(value instanceof ValueDiff)
							&& WhereExpressionForCache.isOperationMatch(cond.op, column.getDataTypeAction().compare(value, v));
				}
				match = any;
			}
			if (match) {
				result.add(r);
			}
		}
		return result;
	}

	/**
	 * Linear scan by identity; -1 when the row is not visible.
	 */
	private static int viewIndexOf(DataTable dataTable, Row row) {
		int size = dataTable.size();
		for (int i = 0; i < size; i++) {
			if (dataTable.getRowByIndex(i) == row) {
				return i;
			}
		}
		return -1;
	}

	private static int[] toArray(List<Integer> list) {
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}
}
