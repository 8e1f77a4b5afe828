/*
 * Represents one where-clause term: a column, a value and an operator code, with the two-argument
 * constructor supplying a default operator. toSQL writes the term as SQL with its values added as
 * parameters, either as a column in (...) list or as a parenthesized column comparison. isMatch
 * evaluates the same test against a row's current or original value. isSame decides whether two
 * terms are equivalent, which AndExpression relies on when matching conjunctions. The value's Java
 * type must fit the column's data type code, and combinations that are not handled raise
 * exceptions in both rendering and matching.
 */
package com.vellelia.yes.mid.materializedquery;

import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yes.util.VarUtil;
import com.vellelia.yigo.common.def.DataType;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

class CompareExpression extends WhereExpression {
	/**
	 * The comparison value: a scalar for comparison operators and an array for IN.
	 */
	protected Object Data;
	/**
	 * Operator code checked against the IN, EQ, NE, GT, LT, GE and LE constants.
	 */
	protected int Operationid;

	protected MetaColumn metaColumn = null;

	public CompareExpression(MetaColumn metaColumn, Object data,
			int operationid) {
		Data = data;
		Operationid = operationid;
		this.metaColumn = metaColumn;
	}

	public CompareExpression(MetaColumn metaColumn, Object data) {
		// 默认操作符为等于
		this(metaColumn, data, 2);
	}

	@Override
	public SqlString toSQL(boolean tableNamePrefix) throws Throwable {
		// Delegates to the buffer-taking overload with a fresh buffer.
		SqlString sb = new SqlString(64);
		toSQL(sb, tableNamePrefix);
		return sb;
	}

	@Override
	public SqlString toSQL(SqlString sb, boolean tableNamePrefix)
			throws Throwable {
		String columnNamePrefix = "";
		// The prefix qualifies the column with its bound database table name followed by a dot.
		if (tableNamePrefix) {
			MetaTable metaTable = metaColumn.getTable();
			columnNamePrefix = new StringBuilder(
					String.valueOf(metaTable.getBindingDBTableName())).append(".").toString();
		}
		int dataType = metaColumn.getDataType();
		// IN puts parentheses only around the value list, not around the whole term. Each element
		// becomes its own parameter, separated by commas.
		if (Operationid == IN) {

			sb.append(columnNamePrefix);
			sb.append(metaColumn.getBindingDBColumnName());
			sb.append(" in (");

			// Each data type code accepts only its matching array class. For example, type 1001
			// with a Long[] value falls through to the exception.
			if (dataType == 1002 && Data instanceof String[]) {
				String[] strArray = (String[]) this.Data;
				int size = strArray.length;
				for (int i = 0; i < size; ++i) {
					if (i != 0)
						sb.append(", ");
					sb.appendPara(strArray[i]);
				}
			} else if (dataType == 1001
					&& (Data instanceof int[] || Data instanceof Integer[])) {
				int[] intArray;
				// Integer[] is unboxed here so both accepted array forms share one loop.
				if (Data instanceof Integer[]) {
					intArray = ArrayUtils.toPrimitive((Integer[]) Data);
				} else {
					intArray = (int[]) Data;
				}
				int u = intArray.length;
				for (int i = 0; i < u; i++) {
					if (i != 0)
						sb.append(", ");
					sb.appendPara(intArray[i]);
				}
			} else if (dataType == 1010 && Data instanceof Long[]) {
				Long[] intArray = (Long[]) Data;
				for (int i = 0, u = intArray.length; i < u; i++) {
					if (i != 0)
						sb.append(", ");
					sb.appendPara(intArray[i]);
				}
			} else if (dataType == 1005
					&& Data instanceof BigDecimal[]) {
				BigDecimal[] decArray = (BigDecimal[]) Data;
				for (int i = 0, u = decArray.length; i < u; i++) {
					if (i != 0)
						sb.append(", ");
					sb.appendPara(decArray[i]);
				}
			} else {
				throw new RuntimeException(new StringBuilder("类型'")
						.append(DataType.toString(dataType)).append("'和值")
						.append(Data).append("组合还不支持,请修改代码.").toString());
			}

			sb.append(")");
		} else {
			// Comparison terms are wrapped in parentheses so the optional or-null clause below
			// stays bound to this term when terms are joined with and.
			sb.append("(").append(columnNamePrefix)
					.append(metaColumn.getBindingDBColumnName());
			sb.append(getOperatorString(Operationid));
			if (dataType == 1001) {
				// The value is converted to the type this branch binds, so the parameter's Java
				// type follows the column's type code rather than the value's own class.
				int Data = TypeConvertor.toInteger(this.Data);
				sb.appendPara(Data);
			} else if (dataType == 1010) {
				Long Data = TypeConvertor.toLong(this.Data);
				sb.appendPara(Data);
			} else if (dataType == 1002) {
				String Data =TypeConvertor.toString(this.Data) ;
				sb.appendPara(Data);
				// A blank or null string also matches SQL null. With EQ, the parenthesized term
				// gains an "or column is null" clause, and with NE it gains "or column is not
				// null"; other operators get no extra clause.
				if (StringUtil.isBlankOrNull(Data)) {
					if (Operationid == EQ)
						sb.append(" or ").append(columnNamePrefix)
								.append(metaColumn.getBindingDBColumnName())
								.append(" is null");
					else if (Operationid == NE)
						sb.append(" or ").append(columnNamePrefix)
								.append(metaColumn.getBindingDBColumnName())
								.append(" is not null");
				}
			} else if (dataType == 1005) {
				BigDecimal Data = TypeConvertor.toBigDecimal(this.Data);
				sb.appendPara(Data);
			} else {
				throw new Exception(new StringBuilder("目前不支持这个类型")
						.append(DataType.toString(dataType)).append(",请修改相关代码.")
						.toString());
			}
			sb.append(")");
		}
		return sb;
	}

	@Override
	public List<MetaTable> getMetaTables() {
		MetaTable metaTable = metaColumn.getTable();
		List<MetaTable> metaTables = new ArrayList<MetaTable>();
		metaTables.add(metaTable);
		return metaTables;
	}

	@Override
	public HashMap<String, MetaColumn> getMetaColumns() {
		HashMap<String, MetaColumn> metaColumns = new HashMap<String, MetaColumn>();
		metaColumns.put(metaColumn.getKey(), metaColumn);
		return metaColumns;
	}

	@Override
	boolean isMatch(DataTable dataTable, int rowIndex, boolean isOriginal)
			throws Throwable {

		String columnName = metaColumn.getBindingDBColumnName();
		// isOriginal selects the row's original value instead of its current one, read by the
		// bound database column name.
		Object tableEntityValue = isOriginal ? dataTable.getOriginalObject(
				rowIndex, columnName) : dataTable.getObject(rowIndex,
				columnName);

		boolean b = true;
		switch (Operationid) {
		case EQ:
			// VarUtil.compare orders the values for every scalar operator, and the sign of its
			// result is checked against the operator.
			b = VarUtil.compare(tableEntityValue, Data) == 0;
			break;
		case NE:
			b = VarUtil.compare(tableEntityValue, Data) != 0;
			break;
		case IN:
			// IN works only when the array class fits the cell's class, for example int[] or
			// Integer[] with an Integer cell. Any other pairing, including a null cell, throws.
			if (Data instanceof int[] && tableEntityValue instanceof Integer) {
				b = ArrayUtils.contains((int[]) Data,
						(Integer) tableEntityValue);
			} else if (Data instanceof Integer[]
					&& tableEntityValue instanceof Integer) {
				b = ArrayUtils.contains((Integer[]) Data,
						(Integer) tableEntityValue);
			} else if (Data instanceof String[]
					&& tableEntityValue instanceof String) {
				b = ArrayUtils.contains((String[]) Data,
						(String) tableEntityValue);
			} else if (Data instanceof BigDecimal[] && tableEntityValue instanceof BigDecimal) {
				b = ArrayUtils.contains((BigDecimal[]) Data, (BigDecimal) tableEntityValue);
			} else {
				throw new Exception(new StringBuilder("数组数据'").append(Data)
						.append("'和值").append(tableEntityValue)
						.append("无法比较,请修改代码.").toString());
			}
			break;
		case GT:
			b = VarUtil.compare(tableEntityValue, Data) > 0;
			break;
		case LT:
			b = VarUtil.compare(tableEntityValue, Data) < 0;
			break;
		case GE:
			b = VarUtil.compare(tableEntityValue, Data) >= 0;
			break;
		case LE:
			b = VarUtil.compare(tableEntityValue, Data) <= 0;
			break;
		default:
			throw new Exception(new StringBuilder("目前不支持这个操作符")
					.append(Operationid).append(".").toString());
		}
		return b;
	}

	@Override
	boolean isSame(WhereExpression whereExpression) {
		if (whereExpression instanceof CompareExpression) {
			CompareExpression tmp = (CompareExpression) whereExpression;
			// The operator must be identical, but column names are compared without case, so the
			// same column written in different case still counts as the same term.
			if (this.Operationid == tmp.Operationid
					&& this.metaColumn
							.getBindingDBColumnName()
							.equalsIgnoreCase(
									tmp.metaColumn.getBindingDBColumnName())
					&& isSame(Data, tmp.Data)) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean isSame(Object obj1, Object obj2) {
		// A null on either side never counts as the same, so two terms with null values are not
		// equivalent.
		if (obj1 == null || obj2 == null) {
			return false;
		}
		// Scalars must share a class as well as be equal, so Integer 1 and Long 1 differ.
		// BigDecimal.equals also checks scale, so 1.0 and 1.00 differ.
		if (obj1 instanceof Integer) {
			if (obj2 instanceof Integer && obj1.equals(obj2)) {
				return true;
			}
			return false;
		}
		if (obj1 instanceof Long) {
			if (obj2 instanceof Long && obj1.equals(obj2)) {
				return true;
			}
			return false;
		}
		if (obj1 instanceof String) {
			if (obj2 instanceof String && obj1.equals(obj2)) {
				return true;
			}
			return false;
		}
		if (obj1 instanceof BigDecimal) {
			if (obj2 instanceof BigDecimal && obj1.equals(obj2)) {
				return true;
			}
			return false;
		}
		// int[] and Integer[] are interchangeable. The arrays need the same length, and every
		// element of each must appear in the other, in any order, so {1,1} does not match {1,2}.
		if (obj1 instanceof int[] || obj1 instanceof Integer[]) {
			if (obj2 instanceof int[] || obj2 instanceof Integer[]) {
				int[] intArray1 = obj1 instanceof int[] ? (int[]) obj1
						: ArrayUtils.toPrimitive((Integer[]) obj1);
				int[] intArray2 = obj2 instanceof int[] ? (int[]) obj2
						: ArrayUtils.toPrimitive((Integer[]) obj2);

				if (intArray1.length != intArray2.length) {
					return false;
				} else {
					for (int t : intArray1) {
						if (!ArrayUtils.contains(intArray2, t)) {
							return false;
						}
					}
					for (int t : intArray2) {
						if (!ArrayUtils.contains(intArray1, t)) {
							return false;
						}
					}
					return true;
				}
			}
			return false;
		} else if (obj1 instanceof long[] || obj1 instanceof Long[]) {
			if (obj2 instanceof long[] || obj2 instanceof Long[]) {
				long[] intArray1 = obj1 instanceof long[] ? (long[]) obj1
						: ArrayUtils.toPrimitive((Long[]) obj1);
				long[] intArray2 = obj2 instanceof long[] ? (long[]) obj2
						: ArrayUtils.toPrimitive((Long[]) obj2);

				if (intArray1.length != intArray2.length) {
					return false;
				} else {
					for (long t : intArray1) {
						if (!ArrayUtils.contains(intArray2, t)) {
							return false;
						}
					}
					for (long t : intArray2) {
						if (!ArrayUtils.contains(intArray1, t)) {
							return false;
						}
					}
					return true;
				}
			}
			return false;
		} else if (obj1 instanceof String[] && obj2 instanceof String[]) {
			String[] strArray1 = (String[]) obj1;
			String[] strArray2 = (String[]) obj2;
			if (strArray1.length != strArray2.length) {
				return false;
			}
			for (String t : strArray1) {
				if (!ArrayUtils.contains(strArray2, t)) {
					return false;
				}
			}
			for (String t : strArray2) {
				if (!ArrayUtils.contains(strArray1, t)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean hasMetaColumnWhereClause(MetaColumn metaColumn) {
		// Column identity here uses compareTo, not the case-insensitive name check used by isSame.
		if (this.metaColumn.compareTo(metaColumn) == 0) {
			return true;
		}
		return false;
	}

	@Override
	public Object getMetaColumnValue(MetaColumn metaColumn) {
		// Returns the raw value, which is an array for IN terms, or null for any other column.
		if (this.metaColumn.compareTo(metaColumn) == 0) {
			return this.Data;
		}
		return null;
	}

	@Override
	public MetaColumn getMetaColumn() {
		return metaColumn;
	}

}
