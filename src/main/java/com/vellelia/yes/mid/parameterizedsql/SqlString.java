/*
 * Builds SQL text together with its bind values: sql holds the statement with ' ? ' placeholders,
 * completeSql holds the same text with each value written inline, and parameters holds the values
 * in placeholder order. Pieces are joined through append, appendPara, insertBefore and format, and
 * an instance flagged final is copied before append or insertBefore writes to it, so shared
 * constants keep their content. The parser operator hooks map + and string concatenation to append
 * or insertBefore, while the other arithmetic operators throw.
 */
package com.vellelia.yes.mid.parameterizedsql;

import com.vellelia.yes.tools.preparesql.PrepareSQL;
import com.vellelia.yigo.parser.ICustomObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;

public class SqlString implements ICustomObject {

    private static final String Blank = " ";
    private static final String SQLPara = " ? ";
    /**
     * Shared empty instance; the static block flags it final, so append on it returns a fresh copy
     * instead of growing the constant.
     */
    public static final SqlString SqlString_Null = new SqlString();

    static {
        SqlString_Null.setFinalResult();
    }

    StringBuilder sql;
    StringBuilder completeSql;
    List<Object> parameters;
    /**
     * When true, append copies through deepClone, which keeps the flag, and insertBefore through
     * clone, which drops it, before writing; the other mutators ignore it.
     */
    protected boolean isFinalResult = false;

    public SqlString() {
        this(256);
    }

    public SqlString(int length) {
        this.sql = new StringBuilder(length);
        this.completeSql = new StringBuilder(length);
    }

    public void setFinalResult() {
        this.isFinalResult = true;
    }

    public List<Object> getParameterList() {
        return parameters;
    }

    /**
     * Creates the list on first use; getParameterList may return null when nothing has been bound.
     */
    public List<Object> getParameterListNotNull() {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        return parameters;
    }

    /**
     * Callers must use the return value, because a final instance returns a copy and is left
     * unchanged. Null arguments are skipped; a SqlString adds its sql, completeSql and parameters,
     * a PrepareSQL adds its SQL text to both builders and its values to the list, and anything
     * else is added in its string form to both.
     */
    public SqlString append(Object... objs) {
        SqlString result = this.isFinalResult ? this.deepClone() : this;
        for (Object obj : objs) {
            if (obj != null) {
                if (obj instanceof SqlString) {
                    SqlString other = (SqlString) obj;
                    result.sql.append(other.sql);
                    result.completeSql.append(other.completeSql);
                    if (other.parameters != null) {
                        result.getParameterListNotNull().addAll(other.parameters);
                    }
                } else if (obj instanceof PrepareSQL) {
                    PrepareSQL other = (PrepareSQL) obj;
                    result.sql.append(other.getSQL());
                    result.completeSql.append(other.getSQL());
                    List<Object> prepareValues = other.getPrepareValues();
                    if (prepareValues.size() > 0) {
                        result.getParameterListNotNull().addAll(prepareValues);
                    }
                } else {
                    result.sql.append(obj);
                    result.completeSql.append(obj);
                }
            }
        }
        return result;
    }

    /**
     * 预编译SqlString
     *
     * @param para 传值
     * @return SqlString
     */
    public static SqlString sqlPara(Object para) {
        // An empty string value is bound as two spaces; for example, sqlPara("") puts ' ? ' in sql
        // and three spaces in completeSql.
        if ("".equals(para)) {
            para = Blank + Blank;
        }
        SqlString result = new SqlString(2);
        // Sql gets the placeholder while completeSql gets a space plus the value, so the two
        // builders usually differ in length from here on.
        result.sql.append(SQLPara);
        result.completeSql.append(Blank).append(para);
        result.parameters = new ArrayList<>(1);
        result.parameters.add(para);
        return result;
    }

    /**
     * 预编译追加
     *
     * @param para 传值
     * @return SqlString
     */
    public SqlString appendPara(Object para) {
        // Writes into this instance directly, whatever isFinalResult is.
        if ("".equals(para)) {
            para = Blank + Blank;
        }
        this.sql.append(SQLPara);
        this.completeSql.append(Blank).append(para);
        this.getParameterListNotNull().add(para);
        return this;
    }


    public String getSql() {
        return sql.toString();
    }

    public String getCompleteSql() {
        return completeSql.toString();
    }

    /**
     * Returns a new array on each call, and an empty one when nothing is bound.
     */
    public Object[] getParameters() {
        if (parameters == null) {
            return ArrayUtils.EMPTY_OBJECT_ARRAY;
        } else {
            return parameters.toArray(ArrayUtils.EMPTY_OBJECT_ARRAY);
        }
    }

    /**
     * 格式化SqlString
     *
     * 使用时，如果需要拼接元数据，必须把客户传入的值都使用%?引起来。如： SqlString meta = SqlString.format("select a from table1 where c = %?", c);
     *
     * @param object 原始SqlString
     * @param args   需要格式化的参数
     * @return SqlString
     */
    public static SqlString format(Object object, Object... args) {
        // Walks the template one character at a time: %s adds the next argument as text, %? binds
        // it, any other % is copied, and for a SqlString template each bare ? binds that
        // template's next parameter again. Example: format("a=%? and b=%s", 5, "x") gives sql 'a=
        // ?  and b=x' with parameters [5].
        if (object == null) {
            throw new RuntimeException("sql为空");
        }
        // Without arguments the template is appended unchanged, so %s and %? stay literal and a
        // SqlString keeps its parameters.
        if (args == null || args.length == 0) {
            return new SqlString().append(object);
        }
        String stringFormat = null;
        List<Object> parameterList = null;
        int parameterIndex = 0;//占位符参数的index
        boolean isSqlString = false;
        if (object instanceof SqlString) {
            SqlString temp = (SqlString) object;
            stringFormat = temp.getSql();
            parameterList = temp.getParameterList();
            isSqlString = true;
        } else if (object instanceof String) {
            stringFormat = (String)object;
        } else {
            throw new RuntimeException("不支持的类型");
        }

        int argIndex = 0;//参数个数
        SqlString sqlString = new SqlString();
        for (int i = 0; i < stringFormat.length(); i++) {
            // A % as the last character fails this test and is copied as plain text.
            if (stringFormat.charAt(i) == '%' && i < (stringFormat.length() - 1)) {
                if (stringFormat.charAt(i + 1) == 's' || stringFormat.charAt(i + 1) == 'S') {//传参
                    // A template with more placeholders than arguments throws
                    // ArrayIndexOutOfBoundsException here.
                    sqlString.append(args[argIndex++]);
                    i++;
                } else if (stringFormat.charAt(i + 1) == '?') {//预编译传参
                    sqlString.appendPara(args[argIndex++]);
                    i++;
                } else {//自然转义
                    sqlString.append(stringFormat.charAt(i));
                }
            } else if (stringFormat.charAt(i) == '?' && isSqlString) {//预编译原值
                // The template's own values are bound again in order; each re-bound ? gets another
                // space on each side, since appendPara writes ' ? '.
                sqlString.appendPara(parameterList.get(parameterIndex++));
            } else {
                sqlString.append(stringFormat.charAt(i));
            }
        }

        // Unused arguments, or template parameters left unbound, mean the template and inputs do
        // not match, so the whole call fails.
        if (argIndex < args.length || (parameterList != null && parameterIndex < parameterList.size())) {
            throw new RuntimeException("format参数异常:\n" + sqlString.getSql()
                    + " args length : " + args.length + "\n" + args.toString()
                    + (parameterList == null ? "parameters is null" : "parameters length:" + parameterList.size() + "\n" + parameterList.toString()));
        }
        return sqlString;
    }

    /**
     * 向SqlString前插入一个对象。
     *
     * @param obj 插入的对象。
     * @return 插入内容后的SqlString。
     */
    public SqlString insertBefore(Object obj) {
        SqlString result = this.isFinalResult ? this.clone() : this;
        if (obj == null) {
            return result;
        }
        if (obj instanceof SqlString) {
            SqlString other = (SqlString) obj;
            result.sql.insert(0, other.sql);
            result.completeSql.insert(0, other.completeSql);
            if (other.parameters != null) {
                // Prepended values go to the front of the list, so their order still follows the
                // placeholders.
                result.getParameterListNotNull().addAll(0, other.parameters);
            }
        } else {
            result.sql.insert(0, obj);
            result.completeSql.insert(0, obj);
        }
        return result;
    }

    /**
     * 在SqlString左侧删除。
     *
     * @param length 删除的字符长度。
     * @return 删除内容后的SqlString。
     */
    public SqlString deleteLeft(int length) {
        // The same count is cut from both builders, and the parameters list is left as it is.
        this.sql.delete(0, length);
        this.completeSql.delete(0, length);
        return this;
    }

    /**
     * 在SqlString右侧删除。
     *
     * @param length 删除的字符长度。
     * @return 删除内容后的SqlString。
     */
    public SqlString deleteRight(int length) {
        // A length greater than a builder's length gives a negative start and makes delete throw.
        int orgLength = this.sql.length();
        this.sql.delete(orgLength - length, orgLength);
        orgLength = this.completeSql.length();
        this.completeSql.delete(orgLength - length, orgLength);
        return this;
    }

    public int length() {
        return this.sql.length();
    }

    /**
     * Changes this instance's sql rather than returning a new object.
     */
    public SqlString subString(int beginIndex) {
        return this.subString(beginIndex, this.sql.length());
    }

    /**
     * 截取sql，只修改sql本身，completeSql不变。
     */
    public SqlString subString(int beginIndex, int endIndex) {
        // An endIndex past the end is clamped to the end; the parameters list is left as it is.
        if (beginIndex < 0) {
            throw new IndexOutOfBoundsException("SqlString index out of range: " + beginIndex);
        }
        String str = this.sql.toString();
        if (endIndex > this.sql.length()) {
            str = str.substring(beginIndex);
            this.sql = new StringBuilder(str.length()).append(str);
            return this;
        }
        str = str.substring(beginIndex, endIndex);
        this.sql = new StringBuilder(str.length()).append(str);
        return this;
    }


    @Override
    public Object leftDiv(Object arg0) {
        throw new NotImplementedException("Code is not implemented");
    }

    @Override
    public Object leftMul(Object arg0) {
        throw new NotImplementedException("Code is not implemented");
    }

    @Override
    public Object leftPlus(Object arg0) {
        // Adds the operand after this SQL, copying first when this instance is final.
        return this.append(arg0);
    }

    @Override
    public Object leftSub(Object arg0) {
        throw new NotImplementedException("Code is not implemented");
    }

    @Override
    public Object leftStrcat(Object arg0) {
        return this.append(arg0);
    }

    @Override
    public Object rightDiv(Object arg0) {
        throw new NotImplementedException("Code is not implemented");
    }

    @Override
    public Object rightMul(Object arg0) {
        throw new NotImplementedException("Code is not implemented");
    }

    @Override
    public Object rightPlus(Object arg0) {
        // Puts the operand in front of this SQL, copying first when this instance is final.
        return this.insertBefore(arg0);
    }

    @Override
    public Object rightSub(Object arg0) {
        throw new NotImplementedException("Code is not implemented");
    }

    @Override
    public Object rightStrcat(Object arg0) {
        return this.insertBefore(arg0);
    }

    /**
     * Shows the placeholder SQL followed by the bound values, for example 'a= ?  [5]'.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append(this.sql.toString());
        if (this.parameters != null) {
            sb.append(Blank);
            sb.append(this.parameters.toString());
        }
        return sb.toString();
    }

    public String completeSqltoString() {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("完整Sql：").append(this.completeSql.toString());
        return sb.toString();
    }

    /**
     * Judged on sql only; completeSql is not checked.
     */
    public boolean isEmpty() {
        if (this.sql.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean contains(CharSequence s) {
        if (this.indexOf(s.toString()) > -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Searches the placeholder text, not the text with the values inlined.
     */
    public int indexOf(String str) {
        return this.sql.toString().indexOf(str);
    }

    /**
     * Makes new builders and a new list, but the bound values themselves are shared, and the final
     * flag is not copied, so the copy can be written to.
     */
    @Override
    public SqlString clone() {
        SqlString newInstance = new SqlString();
        newInstance.sql.append(this.sql.toString());
        newInstance.completeSql.append(this.completeSql.toString());
        if (this.parameters != null) {
            newInstance.parameters = new ArrayList<Object>();
            newInstance.parameters.addAll(this.parameters);
        }
        return newInstance;
    }

    /**
     * Unlike clone, keeps the final flag, so append on the copy copies again.
     */
    public SqlString deepClone() {
        SqlString newInstance = new SqlString();
        newInstance.sql.append(this.sql.toString());
        newInstance.completeSql.append(this.completeSql.toString());
        newInstance.isFinalResult = this.isFinalResult;
        if (this.parameters != null) {
            newInstance.parameters = new ArrayList<Object>();
            newInstance.parameters.addAll(this.parameters);
        }
        return newInstance;
    }

    /**
     * Literal, not regex, replacement in both builders, writing into this instance even when it is
     * final; parameters are left as they are. An empty sql or empty oldStr returns before
     * completeSql is touched.
     */
    public SqlString replaceAll(String oldStr, String newStr) {
        StringBuilder stringBuilder = this.sql;
        if (stringBuilder == null || oldStr == null || newStr == null || stringBuilder.length() == 0 || oldStr.length() == 0) {
            return this;
        }
        int index = stringBuilder.indexOf(oldStr);
        if( index > -1 && !oldStr.equals(newStr) ){//只有不同的时候才处理一下
            int lastIndex = 0;
            while (index > -1) {
                stringBuilder.replace(index, index + oldStr.length(), newStr);
                // The search resumes after the inserted text, so a newStr containing oldStr cannot
                // loop: replacing a with aa in ab gives aab, and the next search starts at index 2
                // and finds nothing.
                lastIndex = index + newStr.length();
                index = stringBuilder.indexOf(oldStr, lastIndex);
            }
        }
        this.sql = stringBuilder;
        replaceIn(this.completeSql, oldStr, newStr);
        return this;
    }

    /**
     * OldStr is non-empty here, because replaceAll returns early otherwise; an empty one would
     * match at every position.
     */
    private static void replaceIn(StringBuilder sb, String oldStr, String newStr) {
        int index = sb.indexOf(oldStr);
        while (index > -1) {
            sb.replace(index, index + oldStr.length(), newStr);
            index = sb.indexOf(oldStr, index + newStr.length());
        }
    }

}
