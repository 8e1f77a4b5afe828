/*
 * Evaluates expression scripts against one DataTable row. eval passes the script, this
 * environment, the row context and a shared scope to a Parser built over DefaultFunImplMap, and
 * the parser calls back into getValue to resolve identifiers. Identifier lookup ignores the object
 * qualifier and the scope, and reads the column named by id from the context's current row.
 */
package com.vellelia.yes.mid.materializedquery;

import com.vellelia.erp.mid.util.NotImplemented;
import com.vellelia.yes.parser.DefaultFunImplMap;
import com.vellelia.yes.parser.EvalScope;
import com.vellelia.yes.parser.IEvalEnv;
import com.vellelia.yes.parser.IFunImpl;
import com.vellelia.yes.parser.IObjectLoop;
import com.vellelia.yes.parser.Parser;
import com.vellelia.yigo.parser.IEvalContext;
import com.vellelia.yigo.parser.IExecutor;

/**
 * 基于DataTable结果集的表达式解析类
 * DataTableParse
 */
public class DataTableParse implements IEvalEnv<DataTableEvalContext>{

	private Parser<DataTableEvalContext> parser = null;
	
	public DataTableParse() {
		parser = new Parser<DataTableEvalContext>(new DefaultFunImplMap());
	}
	
	/**
	 * One scope with a null parent is created per instance and reused by every eval call, so
	 * whatever the parser keeps in it carries over from one script to the next.
	 */
	private EvalScope scope = new EvalScope(null);
	public Object eval(String script, DataTableEvalContext evalContext) throws Throwable {
		return parser.eval(this, script, evalContext, scope);
	}
	public void finish() {
		
	}
	
	@Override
	public Object getValue(DataTableEvalContext evalContext, EvalScope scope, String object, String id)
			throws Throwable {
		// For a script "Code" evaluated with a context on row 3, this returns the Code column of
		// row 3 of that context's table.
		return evalContext.getValue(id);
	}

	@Override
	public void setValue(DataTableEvalContext evalContext, EvalScope scope, String object, String id, Object value) throws Throwable {
		throw new NotImplemented();
	}

	@Override
	public IEvalContext resolveObject(DataTableEvalContext self, EvalScope scope, String object) throws Throwable {
		throw new NotImplemented();
	}

	@Override
	public Object evalObject(DataTableEvalContext context, String object, String name, Object[] arguments)
			throws Throwable {
		throw new NotImplemented();
	}

	@Override
	public Object checkMacro(DataTableEvalContext evalContext, String object, String name) throws Throwable {
		// Returns null for every name.
		return null;
	}

	@Override
	public Object evalMacro(DataTableEvalContext evalContext, EvalScope scope, String name, Object macro, Object[] arguments,
			IExecutor executor) throws Throwable {
		throw new NotImplemented();
	}

	@Override
	public IObjectLoop getLoop(DataTableEvalContext evalContext, String name, int loop, Object object) throws Throwable {
		throw new NotImplemented();
	}

	@Override
	public IFunImpl evalFuncImpl(DataTableEvalContext evalContext, EvalScope scope, String object, String name)
			throws Throwable {
		throw new NotImplemented();
	}
}
