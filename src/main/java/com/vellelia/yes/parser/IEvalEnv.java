package com.vellelia.yes.parser;

import com.vellelia.yigo.parser.IEvalContext;
import com.vellelia.yigo.parser.IExecutor;

/**
 * What a formula sees of its surroundings: values, objects, macros, loops and object functions.
 */
public interface IEvalEnv<T extends IEvalContext> {
	Object getValue(T context, EvalScope scope, String object, String id) throws Throwable;

	void setValue(T context, EvalScope scope, String object, String id, Object value) throws Throwable;

	IEvalContext resolveObject(T self, EvalScope scope, String object) throws Throwable;

	Object evalObject(T context, String object, String name, Object[] arguments) throws Throwable;

	// null: the name is no macro
	Object checkMacro(T context, String object, String name) throws Throwable;

	Object evalMacro(T context, EvalScope scope, String name, Object macro, Object[] arguments, IExecutor executor) throws Throwable;

	IObjectLoop getLoop(T context, String name, int loop, Object object) throws Throwable;

	// null: the env has no implementation for object.name
	IFunImpl evalFuncImpl(T context, EvalScope scope, String object, String name) throws Throwable;
}
