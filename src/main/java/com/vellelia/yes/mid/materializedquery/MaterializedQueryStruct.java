/*
 * Parses a materialized query's SQL into the layout of the MQ table plus one MQTableStruct per
 * FROM or JOIN table, which records where that table's values land in MQ rows and how it joins to
 * an earlier table. getStruct caches the result per lower-case MQ key and registers each table
 * struct under its lower-case source table name, so getMQTableStructs finds every MQ fed by a
 * given table. The constructor works in a fixed order: tables, select items, each table's OID, ON
 * conditions, then WHERE terms. The finished columnNames and dataTypes then drive selectAll, the
 * empty values, the row metadata and the schema of the MQ table.
 */
package com.vellelia.yes.mid.materializedquery;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObjectList;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.DoubleValue;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.InverseExpression;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.NullValue;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.WhenClause;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Concat;
import net.dallatro.jsqlparser.expression.operators.conditional.OrExpression;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression;
import net.dallatro.jsqlparser.parser.CCJSqlParserManager;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

/**
 * The analysis of a materialized query: its result table (column 0 is the MQ's own OID) and one
 * MQTableStruct per source table. Result columns are named by their alias, else
 * "Table_Column"; every source table's OID and join columns are kept even when not selected.
 * Equalities in ON join a table to an earlier one (of an OR of equalities, the first one counts);
 * "column op constant" terms of ON and WHERE become the table's where expression.
 */
public class MaterializedQueryStruct {
	/**
	 * Lower-case MQ key to the struct built for it; replaced when a different
	 * MetaMaterializedQuery object arrives under the same key.
	 */
	private static final Map<String, MaterializedQueryStruct> STRUCTS = new ConcurrentHashMap<String, MaterializedQueryStruct>();
	/**
	 * Lower-case source table name to the table structs of every registered MQ that reads that
	 * table; getStruct adds to it and unregister removes from it.
	 */
	private static final Map<String, List<MQTableStruct>> TABLE_STRUCTS = new ConcurrentHashMap<String, List<MQTableStruct>>();

	public final MetaMaterializedQuery mq;
	/**
	 * Filled only at the end of the constructor from names; index 0 is always the MQ's own "OID".
	 */
	public String[] columnNames;
	private int[] dataTypes;
	private final List<MQTableStruct> tableStructs = new ArrayList<MQTableStruct>();
	private MetaTable metaTable;
	private Object[] emptyValues;

	// analysis state
	private final List<String> names = new ArrayList<String>();
	/**
	 * Parallel to names: types.get(i) is the data type of result column i, so addColumn is the
	 * only place that adds to either list.
	 */
	private final List<Integer> types = new ArrayList<Integer>();
	/**
	 * In FROM order, the FROM item first and then one entry per join; a table may only join to one
	 * with a lower index here.
	 */
	private final List<SourceTable> tables = new ArrayList<SourceTable>();

	private static class SourceTable {
		Table table;
		MetaTable meta;
		MQTableStruct struct;
		Map<String, Integer> columnIndexes = new HashMap<String, Integer>(); // lower-case column -> result index
		Map<String, MetaColumn> madeUpColumns = new HashMap<String, MetaColumn>(); // lower-case column -> made-up metadata
	}

	/**
	 * Synchronized so two callers cannot build and register the same MQ twice.
	 */
	public static synchronized MaterializedQueryStruct getStruct(MetaMaterializedQuery mq) throws Throwable {
		String key = mq.key.toLowerCase();
		MaterializedQueryStruct struct = STRUCTS.get(key);
		// Compared by identity: a reloaded MetaMaterializedQuery with the same key gets a fresh
		// struct, and the old one's table structs are unregistered first so TABLE_STRUCTS keeps no
		// stale entries.
		if (struct == null || struct.mq != mq) {
			if (struct != null)
				struct.unregister();
			struct = new MaterializedQueryStruct(mq);
			for (MQTableStruct ts : struct.tableStructs) {
				TABLE_STRUCTS.computeIfAbsent(ts.tableName.toLowerCase(), k -> new ArrayList<MQTableStruct>()).add(ts);
			}
			STRUCTS.put(key, struct);
		}
		return struct;
	}

	/**
	 * Removes by identity each table struct this instance registered, leaving other MQs' entries
	 * for the same source table in place.
	 */
	private void unregister() {
		for (MQTableStruct ts : tableStructs) {
			List<MQTableStruct> list = TABLE_STRUCTS.get(ts.tableName.toLowerCase());
			if (list != null)
				list.remove(ts);
		}
	}

	/** Structs of every MQ fed by the table (null when none). */
	public static List<MQTableStruct> getMQTableStructs(String dataTableName) throws Throwable {
		// When InitMaterializedQuery.mq is set, its struct is built or refreshed before the
		// lookup, so its tables are registered.
		if (InitMaterializedQuery.mq != null)
			getStruct(InitMaterializedQuery.mq);
		return TABLE_STRUCTS.get(dataTableName.toLowerCase());
	}

	private MaterializedQueryStruct(MetaMaterializedQuery mq) throws Throwable {
		this.mq = mq;
		Statement statement = new CCJSqlParserManager().parse(new StringReader(mq.sql));
		if (!(statement instanceof Select) || !(((Select) statement).getSelectBody() instanceof PlainSelect))
			throw new RuntimeException("物化查询" + mq.key + "必须是简单查询语句");
		PlainSelect select = (PlainSelect) ((Select) statement).getSelectBody();
		// Added before any table so the MQ's own OID is result column 0; a source table's OID
		// later becomes "Table_OID", or is kept apart by addColumn's suffix.
		addColumn("OID", 1010);
		// Tables are registered before the select items so findTable can resolve every column
		// reference.
		addTable(select.getFromItem());
		List<?> joins = select.getJoins();
		if (joins != null) {
			for (Object o : joins)
				addTable(((Join) o).getRightItem());
		}
		for (Object o : select.getSelectItems()) {
			if (!(o instanceof SelectExpressionItem))
				throw new RuntimeException("物化查询" + mq.key + "请列出所有字段，不支持*");
			addSelectItem((SelectExpressionItem) o);
		}
		// Runs after the select items so a selected OID column is reused rather than added twice;
		// with one table A the OID becomes e.g. "A_OID" unless it was selected.
		for (SourceTable t : tables)
			t.struct.oidColumnIndexInQuery = ensureColumn(t, "OID");
		if (joins != null) {
			for (int i = 0; i < joins.size(); i++) {
				Join join = (Join) joins.get(i);
				JoinType.getJoinType(join);
				// joins.get(i) belongs to tables.get(i + 1) because tables.get(0) is the FROM
				// item.
				if (join.getOnExpression() != null)
					addJoinCondition(tables.get(i + 1), join.getOnExpression());
			}
		}
		if (select.getWhere() != null) {
			for (Expression e : conjuncts(select.getWhere()))
				addWhere(e);
		}
		// Must come last: ensureColumn keeps adding extend columns during the join and where
		// steps.
		columnNames = names.toArray(new String[0]);
		dataTypes = new int[types.size()];
		for (int i = 0; i < dataTypes.length; i++)
			dataTypes[i] = types.get(i);
	}

	/**
	 * Only plain tables are allowed; a subquery or other from item throws. Each table gets its
	 * struct right away, in FROM order.
	 */
	private void addTable(FromItem item) throws Throwable {
		if (!(item instanceof Table))
			throw new RuntimeException("物化查询" + mq.key + "只支持表的连接");
		SourceTable t = new SourceTable();
		t.table = (Table) item;
		t.meta = findMetaTable(t.table.getName());
		t.struct = new MQTableStruct(this, t.table.getName());
		tables.add(t);
		tableStructs.add(t.struct);
	}

	/** The table's metadata by its DB table name; a bare table when no data object has it. */
	private static MetaTable findMetaTable(String tableName) {
		try {
			IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
			MetaDataObjectList list = metaFactory == null ? null : metaFactory.getDataObjectList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					MetaDataObject dataObject = list.get(i).getDataObject();
					if (dataObject == null || dataObject.getTableCollection() == null)
						continue;
					// The first table of any data object whose bound DB name matches, ignoring
					// case, wins; a lookup error is logged and falls through to the bare table.
					for (MetaTable table : dataObject.getTableCollection()) {
						if (tableName.equalsIgnoreCase(table.getBindingDBTableName()))
							return table;
					}
				}
			}
		} catch (Throwable e) {
			LogSvr.getInstance().error("物化查询读取表" + tableName + "的元数据出错", e);
		}
		// A bare table has no columns, so every column of it is made up by getMetaColumn.
		MetaTable table = new MetaTable();
		table.setKey(tableName);
		table.setDBTableName(tableName);
		return table;
	}

	/**
	 * A qualified column matches a table by alias or name. An unqualified one goes to the only
	 * table, else to the first table whose metadata or already made-up columns know the name;
	 * otherwise it throws.
	 */
	private SourceTable findTable(Column column) {
		Table qualifier = column.getTable();
		String name = qualifier == null ? null : qualifier.getName();
		if (name == null || name.isEmpty()) {
			if (tables.size() == 1)
				return tables.get(0);
			for (SourceTable t : tables) {
				if (findMetaColumn(t.meta, column.getColumnName()) != null || t.madeUpColumns.containsKey(column.getColumnName().toLowerCase()))
					return t;
			}
		} else {
			for (SourceTable t : tables) {
				if (name.equalsIgnoreCase(t.table.getAliasName()) || name.equalsIgnoreCase(t.table.getName()))
					return t;
			}
		}
		throw new RuntimeException("物化查询" + mq.key + "无法确定字段" + column + "所在的表");
	}

	private static MetaColumn findMetaColumn(MetaTable table, String columnName) {
		for (MetaColumn c : table) {
			if (columnName.equalsIgnoreCase(c.getBindingDBColumnName()))
				return c;
		}
		return null;
	}

	/** The column's metadata; one is made up (type from its name) when the table has none. */
	private static MetaColumn getMetaColumn(SourceTable t, String columnName) {
		MetaColumn column = findMetaColumn(t.meta, columnName);
		if (column == null)
			column = t.madeUpColumns.get(columnName.toLowerCase());
		if (column == null) {
			column = new MetaColumn();
			column.setKey(columnName);
			column.setBindingDBColumnName(columnName);
			// Made-up type by name: a name ending in "ID" (any case) gets 1010, "Enable" gets
			// 1001, anything else 1005.
			column.setDataType(columnName.toUpperCase().endsWith("ID") ? 1010 : columnName.equalsIgnoreCase("Enable") ? 1001 : 1005);
			t.madeUpColumns.put(columnName.toLowerCase(), column);
		}
		return column;
	}

	private int addColumn(String name, int dataType) {
		String unique = name;
		// Makes names unique ignoring case: a second "Code" becomes "Code_1", a third "Code_2".
		for (int n = 1; indexOfName(unique) >= 0; n++)
			unique = name + "_" + n;
		names.add(unique);
		types.add(dataType);
		return names.size() - 1;
	}

	private int indexOfName(String name) {
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	/** Result index of a source column, added as an extend column when not selected. */
	private int ensureColumn(SourceTable t, String columnName) {
		Integer index = t.columnIndexes.get(columnName.toLowerCase());
		if (index == null) {
			MetaColumn column = getMetaColumn(t, columnName);
			// An extend column is named "Table_Column" from the table name, not its alias, e.g.
			// B.SOID becomes "B_SOID".
			index = addColumn(t.table.getName() + "_" + column.getBindingDBColumnName(), column.getDataType());
			t.columnIndexes.put(columnName.toLowerCase(), index);
			t.struct.addExtendColumn(column.getBindingDBColumnName(), index);
		}
		return index;
	}

	/**
	 * A plain column becomes a select column of its table; any other expression becomes a formula
	 * owned by the one table it reads.
	 */
	private void addSelectItem(SelectExpressionItem item) {
		Expression e = item.getExpression();
		String alias = item.getAlias();
		if (e instanceof Column) {
			Column column = (Column) e;
			SourceTable t = findTable(column);
			MetaColumn metaColumn = getMetaColumn(t, column.getColumnName());
			int index = addColumn(alias != null ? alias : t.table.getName() + "_" + metaColumn.getBindingDBColumnName(), metaColumn.getDataType());
			// putIfAbsent keeps the first index when a column is selected twice, so OID and join
			// lookups reuse that first column.
			t.columnIndexes.putIfAbsent(column.getColumnName().toLowerCase(), index);
			t.struct.selectColumns.add(metaColumn.getBindingDBColumnName());
			t.struct.selectColumnIndexes.add(index);
			return;
		}
		List<Column> columns = new ArrayList<Column>();
		String formula = toFormula(e, columns);
		SourceTable owner = null;
		// A formula may read columns of just one table; one reading two tables throws.
		for (Column c : columns) {
			SourceTable t = findTable(c);
			if (owner != null && owner != t)
				throw new RuntimeException("物化查询" + mq.key + "的计算列只能引用一张表：" + e);
			owner = t;
		}
		// An unnamed expression is called "Column" plus its new index, e.g. "Column3". A formula
		// reading no column gets a result column but no owner, so no table struct fills it.
		int index = addColumn(alias != null ? alias : "Column" + names.size(), inferType(e, owner));
		if (owner != null)
			owner.struct.addFormula(formula, index);
	}

	/**
	 * A CASE takes the type of its first THEN, a parenthesis that of its content, a column that of
	 * its metadata; anything unlisted gets 1005.
	 */
	private int inferType(Expression e, SourceTable t) {
		if (e instanceof Column)
			return getMetaColumn(findTable((Column) e), ((Column) e).getColumnName()).getDataType();
		if (e instanceof StringValue || e instanceof Concat)
			return 1002;
		if (e instanceof LongValue)
			return 1010;
		if (e instanceof Parenthesis)
			return inferType(((Parenthesis) e).getExpression(), t);
		if (e instanceof CaseExpression) {
			List<WhenClause> whens = ((CaseExpression) e).getWhenClauses();
			return inferType(whens.get(0).getThenExpression(), t);
		}
		return 1005;
	}

	/** SQL expression to formula text; the columns it reads are collected. */
	static String toFormula(Expression e, List<Column> columns) {
		if (e instanceof Column) {
			Column c = (Column) e;
			columns.add(c);
			String table = c.getTable() == null ? null : c.getTable().getName();
			return table == null || table.isEmpty() ? c.getColumnName() : table + "." + c.getColumnName();
		}
		if (e instanceof LongValue)
			return ((LongValue) e).getStringValue();
		if (e instanceof DoubleValue)
			return ((DoubleValue) e).getStringValue();
		if (e instanceof StringValue)
			return "'" + ((StringValue) e).getValue().replace("\\", "\\\\").replace("'", "''") + "'";
		if (e instanceof NullValue)
			return "null";
		if (e instanceof Parenthesis) {
			Parenthesis p = (Parenthesis) e;
			return (p.isNot() ? "!(" : "(") + toFormula(p.getExpression(), columns) + ")";
		}
		if (e instanceof InverseExpression)
			return "-(" + toFormula(((InverseExpression) e).getExpression(), columns) + ")";
		if (e instanceof IsNullExpression) {
			IsNullExpression n = (IsNullExpression) e;
			return "(" + toFormula(n.getLeftExpression(), columns) + (n.isNot() ? " != null)" : " == null)");
		}
		if (e instanceof CaseExpression) {
			CaseExpression c = (CaseExpression) e;
			String sw = c.getSwitchExpression() == null ? null : toFormula(c.getSwitchExpression(), columns);
			StringBuilder sb = new StringBuilder();
			int open = 0;
			for (WhenClause w : c.getWhenClauses()) {
				String cond = toFormula(w.getWhenExpression(), columns);
				// Each WHEN opens one nested IIF closed after the ELSE: CASE s WHEN 1 THEN 'a'
				// WHEN 2 THEN 'b' END gives IIF((s) == (1), 'a', IIF((s) == (2), 'b', null)).
				sb.append("IIF(").append(sw == null ? cond : "(" + sw + ") == (" + cond + ")").append(", ")
						.append(toFormula(w.getThenExpression(), columns)).append(", ");
				open++;
			}
			sb.append(c.getElseExpression() == null ? "null" : toFormula(c.getElseExpression(), columns));
			for (int i = 0; i < open; i++)
				sb.append(")");
			return sb.toString();
		}
		if (e instanceof Function) {
			Function f = (Function) e;
			StringBuilder sb = new StringBuilder(f.getName()).append("(");
			ExpressionList params = f.getParameters();
			if (params != null && params.getExpressions() != null) {
				List<?> list = params.getExpressions();
				for (int i = 0; i < list.size(); i++) {
					if (i > 0)
						sb.append(", ");
					sb.append(toFormula((Expression) list.get(i), columns));
				}
			}
			return sb.append(")").toString();
		}
		if (e instanceof BinaryExpression) {
			BinaryExpression b = (BinaryExpression) e;
			// Concat becomes "+"; =, <>, AND and OR map to ==, !=, && and ||; the arithmetic and
			// ordering operators pass through; any other operator, LIKE for one, throws.
			String op = e instanceof Concat ? "+" : b.getStringExpression().trim().toUpperCase();
			switch (op) {
			case "=":
				op = "==";
				break;
			case "<>":
				op = "!=";
				break;
			case "AND":
				op = "&&";
				break;
			case "OR":
				op = "||";
				break;
			case "+":
			case "-":
			case "*":
			case "/":
			case "%":
			case ">":
			case ">=":
			case "<":
			case "<=":
				break;
			default:
				throw new RuntimeException("物化查询不支持表达式" + e);
			}
			String s = "(" + toFormula(b.getLeftExpression(), columns) + " " + op + " " + toFormula(b.getRightExpression(), columns) + ")";
			return b.isNot() ? "!" + s : s;
		}
		throw new RuntimeException("物化查询不支持表达式" + e);
	}

	/**
	 * Splits AND chains through non-negated parentheses: (a=1 AND (b=2 AND c=3)) yields a=1, b=2,
	 * c=3, while NOT (...) stays one term.
	 */
	private static List<Expression> conjuncts(Expression e) {
		List<Expression> result = new ArrayList<Expression>();
		if (e instanceof Parenthesis && !((Parenthesis) e).isNot()) {
			result.addAll(conjuncts(((Parenthesis) e).getExpression()));
		} else if (e instanceof net.dallatro.jsqlparser.expression.operators.conditional.AndExpression && !((BinaryExpression) e).isNot()) {
			result.addAll(conjuncts(((BinaryExpression) e).getLeftExpression()));
			result.addAll(conjuncts(((BinaryExpression) e).getRightExpression()));
		} else {
			result.add(e);
		}
		return result;
	}

	private static Expression unwrap(Expression e) {
		while (e instanceof Parenthesis && !((Parenthesis) e).isNot())
			e = ((Parenthesis) e).getExpression();
		return e;
	}

	private void addJoinCondition(SourceTable t, Expression on) throws Throwable {
		int self = tables.indexOf(t);
		for (Expression e : conjuncts(on)) {
			Expression u = unwrap(e);
			// When the OR's leftmost alternative is a column-to-column equality it stands in for
			// the whole OR; the other alternatives are dropped.
			if (u instanceof OrExpression) {
				// an OR of equalities joins through its first alternative
				Expression first = u;
				while (first instanceof OrExpression)
					first = unwrap(((OrExpression) first).getLeftExpression());
				if (first instanceof EqualsTo && unwrap(((EqualsTo) first).getRightExpression()) instanceof Column)
					u = first;
			}
			if (u instanceof EqualsTo && !((EqualsTo) u).isNot() && unwrap(((EqualsTo) u).getLeftExpression()) instanceof Column
					&& unwrap(((EqualsTo) u).getRightExpression()) instanceof Column) {
				Column l = (Column) unwrap(((EqualsTo) u).getLeftExpression()), r = (Column) unwrap(((EqualsTo) u).getRightExpression());
				SourceTable lt = findTable(l), rt = findTable(r);
				Column own = lt == t ? l : r, other = lt == t ? r : l;
				SourceTable parent = lt == t ? rt : lt;
				// A join term needs exactly one side in this table and the other in a table
				// earlier in FROM order; anything else falls to addWhere.
				if ((lt == t) != (rt == t) && tables.indexOf(parent) < self) {
					MQJoinStruct js = new MQJoinStruct(getMetaColumn(t, own.getColumnName()).getBindingDBColumnName(), parent.table.getName(),
							getMetaColumn(parent, other.getColumnName()).getBindingDBColumnName());
					// With "join B b on b.SOID = a.OID" the parent A's OID column index is stored,
					// and B's SOID is kept as an extend column so both sides are in every MQ row.
					js.joinColumnIndexInSelect = ensureColumn(parent, other.getColumnName());
					ensureColumn(t, own.getColumnName());
					if (t.struct.andJoinStructs == null)
						t.struct.andJoinStructs = new ArrayList<MQJoinStruct>();
					t.struct.andJoinStructs.add(js);
					continue;
				}
			}
			// A term that is no join goes to addWhere, which keeps only column-op-constant terms
			// and logs the rest.
			addWhere(u);
		}
	}

	/** "column op constant" becomes a where term of the column's table; other terms are not kept. */
	private void addWhere(Expression e) throws Throwable {
		e = unwrap(e);
		if (e instanceof BinaryExpression && !((BinaryExpression) e).isNot()) {
			BinaryExpression b = (BinaryExpression) e;
			Expression l = unwrap(b.getLeftExpression());
			// The constant must be on the right: "1 = a.X" or a column-to-column term is only
			// logged.
			Object value = constant(unwrap(b.getRightExpression()));
			String op = b.getStringExpression().trim();
			if (l instanceof Column && value != NO_CONSTANT && value != null) {
				// An operator WhereExpression cannot parse makes the term be logged instead of
				// kept.
				try {
					WhereExpression.getOperatorInt(op);
				} catch (Exception ex) {
					op = null;
				}
				if (op != null) {
					SourceTable t = findTable((Column) l);
					MetaColumn column = getMetaColumn(t, ((Column) l).getColumnName());
					// The literal is converted to the column's data type, so a long 1 compared
					// with a 1005 column is stored as that type.
					value = TypeConvertor.toDataType(column.getDataType(), value);
					MQTableStruct s = t.struct;
					// Several kept terms on one table are chained into a single where expression
					// in the order met, ON terms before WHERE terms.
					s.whereExpression = s.whereExpression == null ? WhereExpression.operator(column, op, value)
							: s.whereExpression.addOperator(column, op, value);
					return;
				}
			}
		}
		LogSvr.getInstance().info("物化查询" + mq.key + "的条件" + e + "不参与增量计算");
	}

	/**
	 * Sentinel separating "not a constant" from the SQL NULL literal, which constant returns as
	 * null; addWhere skips both.
	 */
	private static final Object NO_CONSTANT = new Object();

	private static Object constant(Expression e) {
		if (e instanceof LongValue)
			return ((LongValue) e).getValue();
		if (e instanceof DoubleValue)
			return BigDecimal.valueOf(((DoubleValue) e).getValue());
		if (e instanceof StringValue)
			return ((StringValue) e).getValue();
		if (e instanceof NullValue)
			return null;
		return NO_CONSTANT;
	}

	/**
	 * Lists every result column in index order, so a row read back matches columnNames; the FROM
	 * is the table named by the MQ key.
	 */
	StringBuilder selectAll() {
		StringBuilder sb = new StringBuilder(256).append("select ");
		for (int i = 0; i < columnNames.length; i++)
			sb.append(i == 0 ? "" : ",").append(columnNames[i]);
		return sb.append(" from ").append(mq.key);
	}

	static Object emptyValue(int dataType) {
		switch (dataType) {
		case 1001:
			return 0;
		case 1010:
			return 0L;
		case 1005:
		case 1006:
		case 1007:
			return BigDecimal.ZERO;
		case 1002:
		case 1011:
		case 1012:
			return "";
		default:
			return null;
		}
	}

	/** Empty value of every result column (column 0, the OID, is null). */
	public synchronized Object[] getEmptyValues() {
		if (emptyValues == null) {
			Object[] result = new Object[columnNames.length];
			// Starts at 1, leaving column 0, the MQ's own OID, null; the array is built once and
			// then shared.
			for (int i = 1; i < result.length; i++)
				result[i] = emptyValue(dataTypes[i]);
			emptyValues = result;
		}
		return emptyValues;
	}

	/** The table of the MQ rows (key and DB name = the MQ key). */
	public synchronized MetaTable getMetaTable() {
		if (metaTable == null) {
			MetaTable table = new MetaTable();
			table.setKey(mq.key);
			table.setDBTableName(mq.key);
			table.setCaption(mq.key);
			table.setPrimaryKey("OID");
			table.setPersist(true);
			for (int i = 0; i < columnNames.length; i++) {
				MetaColumn column = new MetaColumn();
				column.setKey(columnNames[i]);
				column.setBindingDBColumnName(columnNames[i]);
				column.setDataType(dataTypes[i]);
				// Only column 0, the MQ's own OID, is marked as primary key.
				column.setPrimaryKey(i == 0);
				table.add(column);
			}
			metaTable = table;
		}
		return metaTable;
	}

	/** The MQ table to create: the result columns, OID primary key, an index per source OID. */
	public MetaSchemaTable getSchemaTable() {
		MetaSchemaTable schema = new MetaSchemaTable();
		schema.setKey(mq.key);
		schema.setCaption(mq.key);
		schema.setPrimaryKey("OID");
		for (int i = 0; i < columnNames.length; i++) {
			MetaSchemaColumn column = new MetaSchemaColumn();
			column.setKey(columnNames[i]);
			column.setCaption(columnNames[i]);
			column.setDataType(dataTypes[i]);
			column.setLength(255);
			column.setPrecision(16);
			// Only 1005 columns get scale 6; every column whose empty value is a number defaults
			// to "0".
			column.setScale(dataTypes[i] == 1005 ? 6 : 0);
			Object empty = emptyValue(dataTypes[i]);
			if (empty instanceof Number)
				column.setDefaultValue("0");
			schema.getColumnCollection().add(column);
		}
		for (MQTableStruct ts : tableStructs) {
			MetaIndex index = new MetaIndex();
			// Named by the OID column's index, which differs for each source table, so index keys
			// stay unique within the MQ.
			index.setKey("I_" + mq.key + "_" + ts.oidColumnIndexInQuery);
			index.setColumns(columnNames[ts.oidColumnIndexInQuery]);
			schema.getIndexCollection().add(index);
		}
		return schema;
	}
}
