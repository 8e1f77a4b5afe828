// Stands in for the host platform: data type codes of columns and values.
package com.vellelia.yigo.common.def;

public class DataType {
	public static final int INT = 1001;
	public static final int STRING = 1002;
	public static final int DATE = 1003;
	public static final int DATETIME = 1004;
	public static final int NUMERIC = 1005;
	public static final int DOUBLE = 1006;
	public static final int FLOAT = 1007;
	public static final int BINARY = 1008;
	public static final int BOOLEAN = 1009;
	public static final int LONG = 1010;
	public static final int TEXT = 1011;
	public static final int FIXED_STRING = 1012;
	public static final int TIMESTAMP = 1101;

	// Readable name of a code, for messages
	public static String toString(int dataType) {
		switch (dataType) {
		case INT:
			return "Integer";
		case STRING:
			return "String";
		case DATE:
			return "Date";
		case DATETIME:
			return "DateTime";
		case NUMERIC:
			return "Numeric";
		case DOUBLE:
			return "Double";
		case FLOAT:
			return "Float";
		case BINARY:
			return "Binary";
		case BOOLEAN:
			return "Boolean";
		case LONG:
			return "Long";
		case TEXT:
			return "Text";
		case FIXED_STRING:
			return "FixedString";
		case TIMESTAMP:
			return "Timestamp";
		default:
			return "Unknown(" + dataType + ")";
		}
	}
}
