/*
 * Function implementation that runs synchronously and ignores its method name, context and
 * arguments, always returning the value given at construction.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.parser.IFunImpl;
import com.vellelia.yigo.parser.IEvalContext;
import com.vellelia.yigo.parser.IExecutor;

class ReturnValue implements IFunImpl {

	final Object result;

	ReturnValue(Object result) {
		this.result = result;
	}

	public boolean isAsync() {
		return false;
	}

	@Override
	public Object eval(String methodName, IEvalContext evalCtx, Object[] realParaValues, IExecutor executor) throws Throwable {
		return result;
	}

}
