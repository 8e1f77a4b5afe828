/*
 * A formula function: eval gets the called name, the context, the already evaluated arguments and
 * an executor; isAsync defaults to false.
 */
package com.vellelia.yes.parser;

import com.vellelia.yigo.parser.IEvalContext;
import com.vellelia.yigo.parser.IExecutor;

/**
 * A formula function.
 */
public interface IFunImpl {
	Object eval(String name, IEvalContext context, Object[] args, IExecutor executor) throws Throwable;

	default boolean isAsync() {
		return false;
	}
}
