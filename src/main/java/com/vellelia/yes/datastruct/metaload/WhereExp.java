/*
 * Abstract where condition over data structure tables that can be rendered to parameterized SQL,
 * matched against DataTable rows and asked for the ValueRange it allows on a column. Static
 * factories and the add methods build CompareExp leaves and join them with AndExp, and the
 * operator helpers translate between SQL operator text and the int codes below. hashCode and
 * toString both derive from the SQL rendering.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.List;

public abstract class WhereExp
{
	/**
	 * Operator codes shared with CompareExp and WhereExpUtils; getOperatorString and
	 * getOperatorInt convert them to and from SQL text.
	 */
	static final int GreatEqual = 1;
	static final int Equal = 2;
	static final int LitterEqual = 3;
	static final int GreatThan = 4;
	static final int NotEqual = 5;
	static final int LitterThan = 6;
	static final int IN = 8;
	
	public abstract SqlString toSQL() throws Throwable;
	
	public abstract SqlString toSQL(SqlString sqlString) throws Throwable;
	
	public abstract List<MetaDataStructTable> getTables();
	
	public abstract List<ColumnExp> getColumns(MetaDataStructTable table) throws Throwable;
	
	public abstract Object getColumnValue(ColumnExp columnExp);
	
	/**
	 * Cached hash of the SQL text; 0 means not yet computed, so an expression whose text hashes to
	 * 0 recomputes on every call.
	 */
	private int hash = 0;
	@Override
	public int hashCode()
	{
		if (hash == 0)
		{
			hash = this.toString().hashCode();
		}
		return hash;
	}
	
	@Override
	public String toString() 
	{
		// toSQL may throw; the error is logged and null is returned instead of propagating.
		try {
			return this.toSQL().toString();
		} catch (Throwable e) {
			LogSvr.getInstance().error(e.getMessage(), e);
		}
		return null;
	}
	
	public static String getOperatorString(int operator) throws Throwable
	{
		switch (operator)
		{
			case Equal:			// ==
				return "=";
			case NotEqual:			//<> !=
				return "<>";
			case GreatEqual:
				return ">=";
			case LitterEqual:
				return "<=";
			case GreatThan:
				return ">";
			case LitterThan:
				return "<";
			case IN:
				return "in";
			default:
				// Any code outside the listed constants throws.
				throw new Exception("目前不支持这个操作符" + operator + ".");
		}
	}
	
	public static int getOperatorInt(String operator) throws Throwable
	{
		operator = operator.intern();
		// Several spellings map to one code: = and ==, <> and !=; only in is matched ignoring
		// case, so IN is accepted while the symbols must match exactly. Going back through
		// getOperatorString turns == into = and != into <>.
		if (operator.equals("=") || operator.equals("=="))
		{
			return Equal;
		}
		else if (operator.equals("<="))
		{
			return LitterEqual;
		}
		else if (operator.equals(">"))
		{
			return GreatThan;
		}
		else if (operator.equals("<>") || operator.equals("!="))
		{
			return NotEqual;
		}
		else if (operator.equals("<"))
		{
			return LitterThan;
		}
		else if (operator.equals(">="))
		{
			return GreatEqual;
		}
		else if (operator.equalsIgnoreCase("in"))
		{
			return IN;
		}
		else
		{
			throw new Exception("目前不支持这个操作符" + operator + ".");
		}
	}
	
	abstract boolean isMatch(DataTable dt, int row, boolean isDetailTable) throws Throwable;
	
	public static WhereExp eq(ColumnExp columnExp, Object value)
	{
		return new CompareExp(columnExp, value);
	}
	
	public static WhereExp in(ColumnExp columnExp, String[] value)
	{
		return new CompareExp(columnExp, value, IN);
	}
	
	public static WhereExp in(ColumnExp columnExp, Integer[] value)
	{
		return new CompareExp(columnExp, value, IN);
	}
	
	public static WhereExp in(ColumnExp columnExp, int[] value)
	{
		return new CompareExp(columnExp, value, IN);
	}
	
	public static WhereExp in(ColumnExp columnExp, Long[] value)
	{
		return new CompareExp(columnExp, value, IN);
	}
	
	/**
	 * An unsupported operator text throws before any expression is built.
	 */
	public static WhereExp operator(ColumnExp columnExp, String operatorStr, Object value) throws Throwable
	{
		int opt = getOperatorInt(operatorStr);
		return new CompareExp(columnExp, value, opt);
	}
	
	public WhereExp addEQ(ColumnExp columnExp, Object value)
	{
		return add(new CompareExp(columnExp, value));
	}
	
	public WhereExp addIN(ColumnExp columnExp, String[] value)
	{
		return add(new CompareExp(columnExp, value, IN));
	}
	
	public WhereExp addIN(ColumnExp columnExp, Integer[] value)
	{
		return add(new CompareExp(columnExp, value, IN));
	}
	
	public WhereExp addLong(ColumnExp columnExp, Long[] value)
	{
		return add(new CompareExp(columnExp, value, IN));
	}
	
	public WhereExp addIN(ColumnExp columnExp, int[] value)
	{
		return add(new CompareExp(columnExp, value, IN));
	}
	
	public WhereExp addOperator(ColumnExp columnExp, String operatorStr, Object value) throws Throwable
	{
		int opt = getOperatorInt(operatorStr);
		return add(new CompareExp(columnExp, value, opt));
	}
	
	/**
	 * On an AndExp the new leaf is appended in place and the same object returned, so the receiver
	 * changes; any other expression stays untouched and is wrapped with the leaf in a new AndExp,
	 * so callers must keep the returned value.
	 */
	private WhereExp add(CompareExp compare)
	{
		if (this instanceof AndExp)
		{
			((AndExp)this).addExpression(compare);
			return this;
		}
		else
		{
			return new AndExp(this, compare);
		}
	}
	
	public abstract boolean hasColumnWhereClause(ColumnExp columnExp);
	
	/**
	 * A null side yields the other side unchanged and two nulls give null, so conditions can be
	 * accumulated starting from null.
	 */
	public static WhereExp and(WhereExp left, WhereExp right)
	{
		if (left == null)
		{
			return right;
		}
		else if (right == null)
		{
			return left;
		}
		return new AndExp(left, right);
	}
	
	/**
	 * Allowed values for the column under this expression; WhereExpUtils.checkWhereIsolation
	 * compares these between two expressions.
	 */
	protected abstract ValueRange getValueRange(ColumnExp columnExp);
}
