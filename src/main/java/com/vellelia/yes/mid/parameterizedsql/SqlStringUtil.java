/*
 * Converts parameterized SQL (SqlString) to and from two text forms and builds small SqlString
 * fragments. The plain form is the SQL, then ";Parameter:", then a JSON array of the parameters
 * and a closing ";". SqlStringToString writes it, StringToSqlString reads it, and ToSqlString
 * sends strings to that reader or, when wrapped as MARK(...)MARK, to SqlEncryptUtil. The JSON form
 * from toJsonString and fromJson stores a type code beside each parameter so that fromJson can
 * restore the Java types; getParameterTypes and convert must therefore keep the same code for each
 * type. getSOID finds the SOID value a statement compares against.
 */
package com.vellelia.yes.mid.parameterizedsql;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.yes.util.VarUtil;
import com.vellelia.yigo.common.util.TypeConvertor;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlStringUtil {

	/**
	 * Matches SOID in any letter case, either at the start or after whitespace, then '=' and
	 * either digits or a '?' placeholder, followed by whitespace or the end; group 2 holds the
	 * value.
	 */
	private static Pattern pattern = Pattern.compile("(\\s(?i)SOID|^(?i)SOID)\\s*=\\s*(\\d+|\\?)(?=\\s|$)");

	public static Long getSOID(SqlString sql) {
		String sqlText = sql.getSql();
		Matcher matcher = pattern.matcher(sqlText);
		if (matcher.find()) {
			String value = matcher.group(2);
			if ("?".equals(value)) {
				// For a placeholder, the parameter index is the number of '?' characters before
				// it: in "A = ? and SOID = ?" one '?' comes first, so parameters[1] is returned.
				int posInStr = matcher.start(2);
				int pos = 0;
				char[] chars = sqlText.toCharArray();
				for (int i = 0; i < posInStr; i++) {
					if (chars[i] == '?') {
						pos++;
					}
				}
				return TypeConvertor.toLong(sql.getParameters()[pos]);
			} else {
				return Long.parseLong(value);
			}
		}
		// Null when no SOID comparison matches.
		return null;
	}

	public static String SqlStringToString(SqlString sqlString) {
		if (sqlString == null) {
			// Null input gives an empty string, and StringToSqlString turns an empty string back
			// into null.
			return "";
		}
		Object[] parameters = sqlString.getParameters();
		String result;
		// Without parameters only the SQL is returned, so StringToSqlString finds no marker and
		// keeps the whole text as SQL.
		if (parameters.length != 0) {
			StringBuilder sb = new StringBuilder(1024).append(sqlString.getSql()).append(";Parameter:");
			ArrayList<Object> paras = new ArrayList<>();
			int size = parameters.length;
			for (int i = 0; i < size; i++) {
				paras.add(parameters[i]);
			}
			// Example: SQL "A = ?" with the parameter 5 becomes "A = ?;Parameter:[5];".
			String string = JSONObject.toJSONString(paras);
			sb.append(string).append(";");
			result = sb.toString();
		} else {
			result = sqlString.getSql();
		}
		return result;
	}

	public static SqlString StringToSqlString(String str) {
		if ((str == null) || (str.length() == 0)) {
			return null;
		}
		// The first marker ends the SQL and the last "];" ends the JSON array; any text after that
		// "];" is appended back onto the SQL.
		int pos = str.indexOf(";Parameter:");
		if (pos < 0) {
			return new SqlString(str.length()).append(str);
		}
		int posLast = str.lastIndexOf("];");
		SqlString result = new SqlString(str.length()).append(str.substring(0, pos)).append(str.substring(posLast + 2, str.length()));
		List<Object> parameterList = result.getParameterListNotNull();
		// The substring runs from just after the marker up to and including ']', giving "[5]" for
		// "A = ?;Parameter:[5];".
		String parametersStr = str.substring(pos + ";Parameter:".length(), posLast + 1);
		JSONArray jsonArray = JSONArray.parseArray(parametersStr);
		// Parameters come back as the JSON parser built them, not with their original Java
		// classes.
		parameterList.addAll(jsonArray);
		return result;
	}

	public static SqlString ToSqlString(Object obj) {
		if (obj == null) {
			return null;
		}
		if ((obj instanceof SqlString)) {
			return (SqlString)obj;
		}
		if ((obj instanceof String)) {
			String tmp = (String)obj;
			// Text wrapped as MARK(...)MARK is handed whole to the decryption helper instead of
			// the plain-text parser.
			if ((tmp.startsWith("MARK(")) && (tmp.endsWith(")MARK"))) {
				return SqlEncryptUtil.getDecryptByDESAddMD5(tmp);
			}

			return StringToSqlString(tmp);
		}

		// Any input other than SqlString or String is rejected.
		throw new RuntimeException("转化为SqlString，不支持数据" + obj);
	}

	public static SqlString genMultiParameters(String inValues) {
		// Example: "a, b ,c" gives three parameters "a", "b" and "c", each added through
		// appendPara with ", " between them; the values stay strings.
		String[] values = inValues.split(",");
		SqlString result = new SqlString();
		int size = values.length;
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				result.append(", ");
			}
			result.appendPara(values[i].trim());
		}
		return result;
	}

	public static SqlString joinAnd(SqlString... children) {
		SqlString result = new SqlString();
		for (SqlString child : children) {
			// Null and empty children are skipped, and " and " is written only after something has
			// been appended, so (null, A, empty, B) gives "A and B" and input with nothing usable
			// gives an empty SqlString.
			if ((child != null) && (!child.isEmpty())) {
				if (result.length() > 0) {
					result.append(" and ");
				}
				result.append(child);
			}
		}

		return result;
	}

	public static String toJsonString(Object content) {
		SqlString sqlString;
		if ((content instanceof SqlString)) {
			sqlString = (SqlString)content;
		} else {
			// Content that is not a SqlString is read as the plain text form first.
			sqlString = StringToSqlString(content.toString());
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("sql", sqlString.sql);
		jsonObject.put("parameters", sqlString.parameters);
		jsonObject.put("isFinalResult", Boolean.valueOf(sqlString.isFinalResult));
		// The type list runs parallel to the parameter list, with one code per value at the same
		// index.
		jsonObject.put("parametersType", getParameterTypes(sqlString.parameters));
		return jsonObject.toString();
	}

	public static SqlString fromJson(String content) {
		SqlString sqlString = new SqlString();
		JSONObject jsonObject = JSONObject.parseObject(content);
		StringBuilder sql = new StringBuilder().append(jsonObject.getString("sql"));
		Boolean isFinalResult = TypeConvertor.toBoolean(jsonObject.getString("isFinalResult"));
		sqlString.sql = sql;
		sqlString.isFinalResult = isFinalResult.booleanValue();

		// Without a parameters array the result keeps only the SQL text and the isFinalResult
		// flag.
		JSONArray parametersJson = jsonObject.getJSONArray("parameters");
		if (parametersJson != null) {
			ArrayList<Object> parameters = new ArrayList<>();
			parameters.addAll(parametersJson);

			ArrayList<Object> paramatersType = new ArrayList<>();
			JSONArray parametersType = jsonObject.getJSONArray("parametersType");
			paramatersType.addAll(parametersType);

			// Each value is converted by the code at its own index, which restores the Java type
			// that JSON parsing does not keep.
			int size = parameters.size();
			for (int i = 0; i < size; i++) {
				Object value = parameters.get(i);
				int dataType = ((Integer)paramatersType.get(i)).intValue();
				value = convert(value, dataType);
				parameters.set(i, value);
			}
			sqlString.parameters = parameters;
			return sqlString;
		}
		return sqlString;
	}

	private static ArrayList<Integer> getParameterTypes(List<Object> parameters) {
		ArrayList<Integer> parametersTypes = new ArrayList<>();
		if (parameters == null) {
			return parametersTypes;
		}
		for (Object parameter : parameters) {
			// Types are compared by exact class, so a subclass of a listed type matches no branch
			// and ends in the exception below.
			Class<?> paraType = parameter.getClass();
			if (paraType == String.class)
				parametersTypes.add(Integer.valueOf(1002));
			else if (paraType == BigDecimal.class)
				parametersTypes.add(Integer.valueOf(1005));
			else if ((paraType == Long.class) || (paraType == Long.TYPE))
				parametersTypes.add(Integer.valueOf(1010));
			else if ((paraType == Integer.TYPE) || (paraType == Integer.class))
				parametersTypes.add(Integer.valueOf(1001));
			else if ((paraType == Boolean.class) || (paraType == Boolean.TYPE))
				parametersTypes.add(Integer.valueOf(1009));
			else if (paraType == Timestamp.class)
				parametersTypes.add(Integer.valueOf(1101));
			else if (paraType == Date.class)
				parametersTypes.add(Integer.valueOf(1003));
			else {
				throw new RuntimeException("不支持的类型" + paraType.getName());
			}
		}
		return parametersTypes;
	}

	private static Object convert(Object val, int dataType) {
		Object result = null;

		// Reverses getParameterTypes: each code maps back to the type that produced it, with
		// timestamps converted through VarUtil.
		if (dataType == 1002)
			result = TypeConvertor.toString(val);
		else if (dataType == 1005)
			result = TypeConvertor.toBigDecimal(val);
		else if (dataType == 1010)
			result = TypeConvertor.toLong(val);
		else if (dataType == 1001)
			result = TypeConvertor.toInteger(val);
		else if (dataType == 1009)
			result = TypeConvertor.toBoolean(val);
		else if (dataType == 1101)
			result = VarUtil.toTimestamp(val);
		else if (dataType == 1003) {
			result = TypeConvertor.toDate(val);
		} else {
			throw new RuntimeException("不支持的类型" + dataType);
		}

		return result;
	}
}
