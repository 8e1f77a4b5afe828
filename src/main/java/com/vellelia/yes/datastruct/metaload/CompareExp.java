/*
 * Models one binary comparison whose sides are either a ColumnExp or a plain value; for IN the
 * right side is an array. toSQL writes a predicate on the left column with values bound through
 * appendPara, converting each value according to the left column's data type code. isMatch runs
 * the same comparison in memory against a DataTable row, and getValueRange turns the comparison
 * into an Interval, Point or Points describing the values a column can take.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yes.util.VarUtil;
import com.vellelia.yigo.common.def.DataType;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

class CompareExp extends WhereExp{
	/**
	 * For each side the constructor sets either the column field or the data field, never both.
	 */
	protected Object rightData;
	protected ColumnExp rightColumn;
	protected int Operationid;
	protected ColumnExp leftColumn;
	protected Object leftData;

	public CompareExp(Object left, Object right, int operationid){
		if ((left instanceof ColumnExp))
			this.leftColumn = ((ColumnExp)left);
		else {
			this.leftData = left;
		}
		if ((right instanceof ColumnExp))
			this.rightColumn = ((ColumnExp)right);
		else {
			this.rightData = right;
		}
		this.Operationid = operationid;
	}

	/**
	 * Shorthand that passes operation id 2.
	 */
	public CompareExp(ColumnExp column, Object data){
		this(column, data, 2);
	}
	@Override
	public SqlString toSQL() throws Throwable {
		SqlString sb = new SqlString(64);
		this.toSQL(sb);
		return sb;
	}
	
	@Override
	public SqlString toSQL(SqlString sb) throws Throwable{
	    
	    // Qualifies the column with its table key; this path requires leftColumn to be set.
	    String columnNamePrefix = leftColumn.table.getKey() + ".";
	    
	    int dataType = leftColumn.column.getDataType();
	    // IN writes "T.C in (p1, p2, ...)" with one bound parameter per element. The array class
	    // must match the type code: 1002 needs String[], 1001 needs int[] or Integer[] (unboxed
	    // first), 1010 needs Long[] and 1005 needs BigDecimal[]. Any other pairing throws a
	    // RuntimeException, and an empty array leaves the parentheses empty.
	    if (this.Operationid == IN) {
	      sb.append(columnNamePrefix);
	      sb.append(leftColumn.column.getBindingDBColumnName());
	      sb.append(" in (");
	      if ((dataType == 1002) && ((rightData instanceof String[]))) {
	        String[]  strArray = ((String[])rightData);
	        int size = strArray.length;
			for (int i = 0; i < size; i++) {
	          // A separator goes before every element except the first.
	          if (i != 0)
	            sb.append(", ");
	          sb.appendPara(strArray[i]);
	        }
	      }
	      else if ((dataType == 1001) && ((rightData instanceof int[]) || (rightData instanceof Integer[]))) {
	        int[] intArray;
	        if ((rightData instanceof Integer[]))
	          intArray = ArrayUtils.toPrimitive((Integer[])rightData);
	        else {
	          intArray = (int[])rightData;
	        }
	        int size = intArray.length;
			for (int i = 0; i < size; i++) {
	          if (i != 0)
	            sb.append(", ");
	          sb.appendPara(intArray[i]);
	        }
	      }
	      else if ((dataType == 1010) && ((rightData instanceof Long[]))) {
	        Long[] longArray = (Long[])rightData;
	        int size = longArray.length;
			for (int i = 0; i < size; i++) {
	          if (i != 0)
	            sb.append(", ");
	          sb.appendPara(longArray[i]);
	        }
	      }
	      else if ((dataType == 1005) && ((rightData instanceof BigDecimal[]))) {
	        BigDecimal[] decArray = (BigDecimal[])rightData;
	        int size = decArray.length;
			for (int i = 0; i < size; i++) {
	          if (i != 0)
	            sb.append(", ");
	          sb.appendPara(decArray[i]);
	        }
	      }
	      else {
	        throw new RuntimeException("类型'" + DataType.toString(Integer.valueOf(dataType)) + "'和值" + rightData + "组合还不支持,请修改代码.");
	      }

	      sb.append(")");
	    } else {
	      // Other operators produce "(T.C" + operator text + right side + ")", and the parentheses
	      // keep the optional "or" clause below grouped.
	      sb.append("(").append(columnNamePrefix).append(leftColumn.column.getBindingDBColumnName());
	      sb.append(getOperatorString(this.Operationid));
	      // A column on the right is written as a qualified reference rather than a parameter, so
	      // the type switch does not apply.
	      if (rightColumn != null){
	        sb.append(rightColumn.table.getKey()).append(".").append(rightColumn.column.getBindingDBColumnName());
	      }
	      else if (dataType == 1001) {
	        // rightData is converted to the left column's type before binding, e.g. a String "5"
	        // becomes the int 5 for code 1001.
	        int Data = TypeConvertor.toInteger(this.rightData);
	        sb.appendPara(Data);
	      }
	      else if (dataType == 1010) {
	        Long Data = TypeConvertor.toLong(rightData);
	        sb.appendPara(Data);
	      }
	      else if (dataType == 1002) {
	        String Data = TypeConvertor.toString(rightData);
	        sb.appendPara(Data);
	        // A blank or null string also matches null columns: Equal becomes "(T.C<op>? or T.C is
	        // null)", NotEqual adds "or T.C is not null", and other operators get no extra clause.
	        if (StringUtil.isBlankOrNull(Data)) {
	          if (Operationid == Equal)
	            sb.append(" or ").append(columnNamePrefix).append(leftColumn.column.getBindingDBColumnName()).append(" is null");
	          else if (this.Operationid == NotEqual)
	            sb.append(" or ").append(columnNamePrefix).append(leftColumn.column.getBindingDBColumnName()).append(" is not null");
	        }
	      }
	      else if (dataType == 1005) {
	        BigDecimal Data = TypeConvertor.toBigDecimal(rightData);
	        sb.appendPara(Data);
	      }
	      else
	      {
	        // Type codes other than the four handled above throw a checked Exception.
	        throw new Exception("目前不支持这个类型" + DataType.toString(Integer.valueOf(dataType)) + ",请修改相关代码.");
	      }

	      sb.append(")");
	    }
	    return sb;
	}
	@Override
	public List<MetaDataStructTable> getTables(){
		// Returns null when neither side is a column, otherwise one or two tables (the same table
		// twice when both columns share it; AndExp removes repeats).
		MetaDataStructTable metaTableLeft = leftColumn != null ? leftColumn.table : null;
		MetaDataStructTable metaTableRight = rightColumn != null ? rightColumn.table : null;
		List<MetaDataStructTable> metaTables = null;
		if (metaTableLeft != null || metaTableRight != null){
			metaTables = new ArrayList<>();
			if (metaTableLeft != null){
				metaTables.add(metaTableLeft);
			}
			if (metaTableRight != null){
				metaTables.add(metaTableRight);
			}
		}
	    return metaTables;
	}

	@Override
	public List<ColumnExp> getColumns(MetaDataStructTable table){
		List<ColumnExp> columns = new ArrayList<>();
		// Tables are matched by identity.
		if (leftColumn != null && leftColumn.table == table){
			columns.add(leftColumn);
		}
		if (rightColumn != null && rightColumn.table == table){
			columns.add(rightColumn);
		}
		return columns;
	}

	@Override
	boolean isMatch(DataTable dataTable, int rowIndex, boolean isOriginal) throws Throwable{
		String columnName = leftColumn.column.getBindingDBColumnName();
		// Only the left column's value is read from the row, either the original value or the
		// current one depending on isOriginal, and it is compared with rightData.
		Object tableEntityValue = (isOriginal? dataTable.getOriginalObject(rowIndex, columnName) : dataTable.getObject(rowIndex, columnName));
		boolean b = true;
		switch (Operationid) {
		case GreatEqual: 
			b = VarUtil.compare(tableEntityValue, rightData) >= 0;
			break;
		case Equal: 
			b = VarUtil.compare(tableEntityValue, rightData) == 0;
			break;
		case LitterThan: 
			b = VarUtil.compare(tableEntityValue, rightData) < 0;
			break;
		case GreatThan: 
			b = VarUtil.compare(tableEntityValue, rightData) > 0;
			break;
		case LitterEqual: 
			b = VarUtil.compare(tableEntityValue, rightData) <= 0;
			break;
		case NotEqual: 
			b = VarUtil.compare(tableEntityValue, rightData) != 0;
			break;
		case IN: 
			// The row value's class must match the array's element class; int[] and Integer[] both
			// accept an Integer. Other pairings throw.
			if ((rightData instanceof int[]) && (tableEntityValue instanceof Integer))
			{
				b = ArrayUtils.contains((int[])rightData, ((Integer)tableEntityValue).intValue());
			} else if ((rightData instanceof Integer[]) && (tableEntityValue instanceof Integer)) { 
				b = ArrayUtils.contains((Integer[])rightData, ((Integer)tableEntityValue));
			} else if ((rightData instanceof String[]) && (tableEntityValue instanceof String)) { 
				b = ArrayUtils.contains((String[])rightData, ((String)tableEntityValue));
			} else if ((rightData instanceof BigDecimal[]) && (tableEntityValue instanceof BigDecimal)){ 
				b = ArrayUtils.contains((BigDecimal[])rightData, ((BigDecimal)tableEntityValue));
			} else {
				throw new Exception("数组数据'" + rightData + "'和值" + tableEntityValue + "无法比较,请修改代码.");
			}
			break;
		default: 
			throw new Exception("目前不支持这个操作符" + Operationid + ".");
		}
		return b;
	}

	@Override
	public boolean hasColumnWhereClause(ColumnExp column){
		// Calls equals on the argument, so column must not be null; it matches either side.
		if ((column.equals(leftColumn)) || (column.equals(rightColumn))){
			return true;
		}
		return false;
	}

	@Override
	public Object getColumnValue(ColumnExp column){
		// Matches on the metadata column through compareTo without checking the table, and always
		// returns rightData.
		if (leftColumn.column.compareTo(column.column) == 0){
			return this.rightData;
		}
		return null;
	}

	@Override
	protected ValueRange getValueRange(ColumnExp column){
		if (column.equals(leftColumn)){
			// When the right side is a column, that ColumnExp itself becomes the bound. Each
			// operator maps to an Interval with one end left null, or to a Point whose boolean is
			// true only for NotEqual.
			Object value = (this.rightData == null) ? rightColumn : rightData;
			switch (this.Operationid){
				case GreatEqual: 
					return new Interval(value, true, null, false, column.column.getDataType());
				case Equal: 
					return new Point(value, false, column.column.getDataType());
				case LitterThan: 
					return new Interval(null, false, value, false, column.column.getDataType());
				case GreatThan: 
					return new Interval(value, false, null, false, column.column.getDataType());
				case LitterEqual: 
					return new Interval(null, false, value, true, column.column.getDataType());
				case NotEqual: 
					return new Point(value, true, column.column.getDataType());
				case IN: 
					// int[] is boxed with ArrayUtils.toObject, and any other array is cast to
					// Object[] unchanged.
					return new Points((this.rightData instanceof int[]) ? ArrayUtils.toObject((int[])this.rightData) : (Object[])this.rightData, column.column.getDataType());
			}
			throw new AssertionError("目前不支持这个操作符" + this.Operationid + ".");
		}
		if (column.equals(rightColumn)){
			// With the column on the right, the bound moves to the opposite end. For example,
			// LitterThan reads "value < column", which is column > value, so it gives the same
			// shape as GreatThan on the left. IN has no case here and throws.
			Object value = (this.leftData == null) ? leftColumn : leftData;
			switch (this.Operationid){
				case GreatEqual: 
					return new Interval(null, false, value, true, column.column.getDataType());
				case Equal: 
					return new Point(value, false, column.column.getDataType());
				case LitterThan: 
					return new Interval(value, false, null, false, column.column.getDataType());
				case GreatThan: 
					return new Interval(null, false, value, false, column.column.getDataType());
				case LitterEqual: 
					return new Interval(value, true, null, false, column.column.getDataType());
				case NotEqual: 
					return new Point(value, true, column.column.getDataType());
			}
			throw new AssertionError("目前不支持这个操作符" + this.Operationid + ".");
		}
		// null when the column appears on neither side.
		return null;
	}

}
