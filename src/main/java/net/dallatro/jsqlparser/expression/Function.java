/*
 * Represents a SQL function call such as COUNT(*) or an escaped {fn ...} call, holding its name,
 * arguments, DISTINCT and star flags, an optional ORDER BY list and a separator. toString rebuilds
 * SQL text from these fields, and traversalChildren feeds the arguments and then the order-by
 * items to a visitor. needGroupBy decides whether the call is an aggregate, either by its name or
 * through a nested call. getColumns and getFirstColumn pick out plain column arguments.
 */
package net.dallatro.jsqlparser.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.PlainSelect;

public class Function extends  AbstractSqlElement implements Expression {

    private String name;
    private ExpressionList parameters;
    private boolean allColumns = false;
    private boolean distinct = false;
    private boolean isEscaped = false;
    private ExpressionList orderByList;
    private String separator;

    
	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	/**
     * <p>Is this function requires group by?</p>
     */
    public boolean needGroupBy(PlainSelect plainSelect) {
    	// The name is matched case-insensitively, so COUNT and count both return true; a null name
    	// throws NullPointerException here.
    	switch (name.toLowerCase()) {
		case "sum":
		case "count":
		case "min":
		case "max":return true;
		}
    	
    	if(parameters == null)return false;
    	List<?> exps = parameters.getExpressions();
    	// Only the first nested Function argument decides the answer: for upper(sum(x)) the sum
    	// argument returns true, while for f(a, g(b), sum(c)) only g(b) is checked.
    	for(Object obj:exps){
    		if(obj instanceof Function){
    			Function subFunction = (Function)obj;
    			return subFunction.needGroupBy(plainSelect);
    		}
    	}
        return false;
    }
	public String getName() {
        return name;
    }
    public void setName(String name) {
        // The name is interned so equal names share one String instance; setName(null) throws
        // NullPointerException.
        this.name = name.intern();
    }
    public boolean isAllColumns() {
        return allColumns;
    }
    public void setAllColumns(boolean allColumns) {
        this.allColumns = allColumns;
    }
    public boolean isDistinct() {
        return distinct;
    }
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }
    public ExpressionList getParameters() {
        return parameters;
    }
    public void setParameters(ExpressionList parameters) {
        this.parameters = parameters;
    }
    
    public boolean isEscaped() {
        return isEscaped;
    }
    public void setEscaped(boolean isEscaped) {
        this.isEscaped = isEscaped;
    }

	public void setOrderByList(ExpressionList orderByList) {
		this.orderByList = orderByList;
	}
	
	public ExpressionList getOrderByList() {
		return orderByList;
	}
	
	public void setSeparator(String separator) {
		this.separator = separator.intern();
	}

	public String getSeparator() {
		return separator;
	}
	
	/**
	 * Only direct Column arguments are collected, so columns inside nested expressions are not
	 * reached; a missing argument list gives an immutable empty list.
	 */
	public List<Column> getColumns(){
		if(getParameters()==null || getParameters().getExpressions() == null)return Collections.emptyList();
		ArrayList<Column> columns = new ArrayList<Column>();
		for(Object exp:getParameters().getExpressions()){
			if(exp instanceof Column){
				columns.add((Column)exp);
			}
		}
		return columns;
	}
	
	public Column getFirstColumn(){
		List<Column> columns = getColumns();
		// Returns null rather than throwing when no argument is a plain column.
		if(columns.size() == 0)return null;
		return columns.get(0);
	}

    public String toString() {
        //get a rough estimate of the buffer size, as the underlying buffer is growable
        StringBuilder params = new StringBuilder(30);
        // With allColumns set, the parameters, DISTINCT, ORDER BY and SEPARATOR are all left out,
        // so COUNT with the flag prints COUNT(*).
        if (allColumns) {
            params = params.append("*");
        } else if (parameters != null) {
            if (isDistinct()) {
                params = params.append("DISTINCT ");
            }
            params = params.append(PlainSelect.getStringList(parameters.getExpressions(), true, false));

            if (orderByList != null) {
                params.append(" ORDER BY ");
                params.append(PlainSelect.getStringList(orderByList.getExpressions(), true, false));
            }

            if (separator != null) {
                params.append(" SEPARATOR ").append(separator);
            }
        }

        StringBuilder ans = new StringBuilder(30).append(name).append("(").append(params).append(")");
        // Escaped calls get the JDBC escape wrapper, for example {fn COUNT(*)}.
        if (isEscaped) {
            ans.insert(0, "{fn ").append("}");
        }
        return ans.toString();
    }

	@Override
	public void traversalChildren(IElementVisitor sqlElementVisitor) {
		// Arguments are walked before order-by items, and each list goes through its own
		// traversal.
		if(parameters != null){
			parameters.traversal(sqlElementVisitor);
		}
		
		if(orderByList != null){
			orderByList.traversal(sqlElementVisitor);
		}
	}
}
