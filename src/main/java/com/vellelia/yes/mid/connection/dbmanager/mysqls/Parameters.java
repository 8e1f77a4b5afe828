/*
 * Holds the positional parameters of a PreparedStatement as two parallel arrays of types and
 * values, addressed by a 1-based index, plus an optional column-name/HeadOID pair used for
 * splitting across databases and tables. subParameters copies an inclusive 1-based range into a
 * new instance that carries the same HeadOID pair. cloneParameters and subParametersList are built
 * on subParameters. setHeadOID may succeed only once per instance.
 */
package com.vellelia.yes.mid.connection.dbmanager.mysqls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PreparedStatement的参数集合，按位置保存参数的类型和值
 */
public class Parameters {

	/**
	 * Both arrays get the same fixed length from the constructor, and slots that were never set
	 * stay null.
	 */
	private Integer[] types;
	private Object[] arguments;
	
	private String columnNameRefHeadOID;
	private Long headOID;
	
	public Parameters(int count) {
		this.types = new Integer[count];
		this.arguments = new Object[count];
	}
	public int getCount() {
		return this.arguments.length;
	}
	
	public void setArg(int i, int type, Object arg) {	// i从1开始
		// Turns the 1-based index into an array offset, so index 0 or an index above count throws
		// ArrayIndexOutOfBoundsException.
		i--;
		this.types[i] = type;
		this.arguments[i] = arg;
	}
	public int getType(int i) {		// i从1开始
		i--;
		return this.types[i];
	}
	public Object getValue(int i) {	// i从1开始
		i--;
		return this.arguments[i];
	}
	public int size() {
		return this.types.length;
	}
	
	public String getColumnNameRefHeadOID() {
		return this.columnNameRefHeadOID;
	}
	public Long getHeadOID(String columnNameRefHeadOID) {
		// 列名比较忽略大小写
		if(columnNameRefHeadOID.equalsIgnoreCase(this.columnNameRefHeadOID)) {
			return this.headOID;
		}
		
		// Returns null when the name differs or when no HeadOID has been set.
		return null;
	}
	public void setHeadOID(String columnNameRefHeadOID, Long headOID) {
		if(this.columnNameRefHeadOID != null) {	// 如果已经赋值，抛出异常
			throw new RuntimeException("分库分表，已经设置过HeadOID的值，不得设置第二次。");
		}
		this.columnNameRefHeadOID = columnNameRefHeadOID;
		this.headOID = headOID;
	}
	
	public Parameters subParameters(int iStart, int iEnd) { // i从1开始
		// Both ends are inclusive: iStart 2 and iEnd 4 give count 3, which copies offsets 1 to 3.
		int count = iEnd - iStart + 1;
		Parameters result = new Parameters(count);
		
		// The copy inherits the pair, so setHeadOID on the copy throws if the source already had
		// one.
		result.columnNameRefHeadOID = this.columnNameRefHeadOID;
		result.headOID = this.headOID;
		
		for(int i = 0; i < count; i++) {
			result.arguments[i] = this.arguments[i + iStart - 1];
			result.types[i] = this.types[i + iStart - 1];
		}
		return result;
	}
	public Parameters cloneParameters() {
		int count = getCount();
		return subParameters(1, count);
	}
	public static List<Parameters> subParametersList(List<Parameters> parametersList, int iStart, int iEnd) { // i从1开始
		List<Parameters> result = new ArrayList<Parameters>();
		for(Parameters parameters : parametersList) {
			result.add(parameters.subParameters(iStart, iEnd));
		}
		return result;
	}
	@Override
	public String toString() {
		return Arrays.toString(this.arguments);
	}
	public List<Object> asValueList() {
		List<Object> result = new ArrayList<Object>();
		for(Object value : this.arguments) {
			result.add(value);
		}
		return result;
	}
}
