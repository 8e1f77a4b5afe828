/*
 * Base type for where conditions that can both render SQL and test DataTable rows. Subclasses
 * render SQL from either the current or the original values, test a single row with isMatch, and
 * compare two conditions with isSame. Operators are handled as int codes, which getOperatorString
 * and getOperatorInt map to and from their text. The static factories build single comparisons,
 * while the add methods join a comparison to this condition with AND. hashCode and toString are
 * both derived from the rendered SQL text.
 */
package com.vellelia.yes.mid.materializedquery;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.HashMap;
import java.util.List;

public abstract class WhereExpression {
	final static int GE = 1; // 大于等于
	final static int EQ = 2; // "=" "=="
	final static int LE = 3; // 小于等于
	final static int GT = 4; // ">"
	final static int NE = 5; // "<>, !="
	final static int LT = 6; // "<"
	final static int IN = 8; // "in"

	public abstract SqlString toSQL(boolean orignalData) throws Throwable;

	/**
	 * Renders the current values, not the original ones.
	 */
	public SqlString toSQL() throws Throwable {
		return this.toSQL(false);
	}

	public SqlString toSQL(SqlString sqlString) throws Throwable{
		return this.toSQL(sqlString,false);
	}
	public abstract SqlString toSQL(SqlString sqlString,boolean orignalData) throws Throwable;

	public abstract List<MetaTable> getMetaTables();

	public abstract HashMap<String, MetaColumn> getMetaColumns()
			throws Throwable;

	public abstract MetaColumn getMetaColumn() throws Throwable;

	public abstract Object getMetaColumnValue(MetaColumn column);

	/**
	 * A cached hash where 0 means not yet computed, so a SQL string whose own hash is 0 is
	 * recomputed on every call.
	 */
	private int hash = 0;

	@Override
	public int hashCode() {
		if (hash == 0) {
			// Because the hash comes from the SQL text, expressions that render the same SQL get
			// the same hash.
			hash = this.toString().hashCode();
		}

		return hash;
	}

	@Override
	public String toString() {
		// When rendering fails, the error is logged and null is returned instead of throwing.
		try {
			return this.toSQL().toString();
		} catch (Throwable e) {
			LogSvr.getInstance().error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Any code without a case, such as 7, throws an Exception that names the code.
	 */
	public static String getOperatorString(int ope) throws Throwable {
		switch (ope) {
		case GE:
			return ">=";
		case EQ:
			return "=";
		case LE:
			return "<=";
		case GT:
			return ">";
		case NE:
			return "<>";
		case LT:
			return "<";
		case IN:
			return "in";
		default:
			throw new Exception("目前不支持这个操作符" + ope + ".");
		}
	}

	/**
	 * "==" and "!=" are accepted as aliases, and "in" is matched in any letter case, so "IN"
	 * returns 8. Any other text throws.
	 */
	public static int getOperatorInt(String ope) throws Throwable {
		ope = ope.intern();

		if (ope.equals("=")
				|| ope.equals("==")) {
			return EQ;
		} else if (ope.equals("<="))
			return LE;
		else if (ope.equals(">"))
			return GT;
		else if (ope.equals("<>")
				|| ope.equals("!=")) {
			return NE;
		} else if (ope.equals("<"))
			return LT;
		else if (ope.equals(">="))
			return GE;
		else if (ope.equalsIgnoreCase("in"))
			return IN;
		else
			throw new Exception("目前不支持这个操作符" + ope + ".");
	}

	/**
	 * With orignalData true, the row is tested on its values from before the modification;
	 * MQGenData uses this for deleted rows and for the before-change test of modified rows.
	 */
	abstract boolean isMatch(DataTable dataTable, int rowIndex,
			boolean orignalData) throws Throwable;

	abstract boolean isSame(WhereExpression otherExpression) throws Throwable; // 是否相同

	public static WhereExpression eq(MetaColumn column, Object value) {
		return new CompareExpression(column, value);
	}

	public static WhereExpression in(MetaColumn column, String[] value) {
		return new CompareExpression(column, value, IN);
	}

	public static WhereExpression in(MetaColumn column, Integer[] value) {
		return new CompareExpression(column, value, IN);
	}

	public static WhereExpression in(MetaColumn column, int[] value) {
		return new CompareExpression(column, value, IN);
	}

	public static WhereExpression in(MetaColumn column, Long[] value) {
		return new CompareExpression(column, value, IN);
	}

	public static WhereExpression operator(MetaColumn column, String operator,
			Object value) throws Throwable {
		int opt = getOperatorInt(operator);

		return new CompareExpression(column, value, opt);
	}

	public WhereExpression addEQ(MetaColumn column, Object value) {
		return add(new CompareExpression(column, value));
	}

	public WhereExpression addIN(MetaColumn column, String[] value) {
		return add(new CompareExpression(column, value, IN));
	}

	public WhereExpression addIN(MetaColumn column, Integer[] value) {
		return add(new CompareExpression(column, value, IN));
	}

	/**
	 * Despite its name, this builds an IN comparison, the same as the addIN overloads.
	 */
	public WhereExpression addLong(MetaColumn column, Long[] value) {
		return add(new CompareExpression(column, value, IN));
	}

	public WhereExpression addIN(MetaColumn column, int[] value) {
		return add(new CompareExpression(column, value, IN));
	}

	public WhereExpression addOperator(MetaColumn column, String operator,
			Object value) throws Throwable {
		int opt = getOperatorInt(operator);

		return this.add(new CompareExpression(column, value, opt));
	}

	/**
	 * When this is an AndExpression, the comparison is appended to it and this is returned.
	 * Otherwise this is left unchanged and a new AndExpression wraps both, so callers must keep
	 * the returned value. For example, calling addEQ on a CompareExpression returns a new AND, and
	 * a second addEQ on that result appends to it.
	 */
	private WhereExpression add(CompareExpression compareExpression) {
		if (this instanceof AndExpression) {
			((AndExpression) this).addExpression(compareExpression);

			return this;
		} else {
			return new AndExpression(this, compareExpression);
		}
	}

	public abstract boolean hasMetaColumnWhereClause(MetaColumn metaColumn);
}
