/*
 * Evaluates partitioning expressions against a GroupEvalContext and finds which names an
 * expression reads. eval hands the script to a Parser backed by the shared GroupsFunImplMap
 * functions, with this object as the environment. Plain identifiers are read from the context.
 * Object-qualified calls go to evalFuncImpl, which handles getCode on dictionary fields and
 * getYear/getMonth on other fields of the Group given at construction. Assignments, macros, loops
 * and object evaluation do nothing or return null, and one EvalScope instance is reused by every
 * eval call.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.parser.EvalScope;
import com.vellelia.yes.parser.IEvalEnv;
import com.vellelia.yes.parser.IFunImpl;
import com.vellelia.yes.parser.IObjectLoop;
import com.vellelia.yes.parser.Lexer;
import com.vellelia.yes.parser.Parser;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.parser.IEvalContext;
import com.vellelia.yigo.parser.IExecutor;

import java.util.ArrayList;
import java.util.List;

public class GroupParser implements IEvalEnv<GroupEvalContext> {
	private Parser<GroupEvalContext> parser = null;

	private Group group;

	public GroupParser(Group group) {
		parser = new Parser<>(GroupsFunImplMap.getInstance());
		this.group = group;
	}

	private EvalScope scope = new EvalScope(null);

	public Object eval(String script, GroupEvalContext evalContext) throws Throwable {
		Object result = parser.eval(this, script, evalContext, scope);
		return result;
	}

	@Override
	public Object getValue(GroupEvalContext context, EvalScope scope, String object, String id) throws Throwable {
		// The object qualifier is ignored; the value is looked up in the context by id alone.
		return context.getValue(id);
	}

	@Override
	public void setValue(GroupEvalContext evalContext, EvalScope scope, String object, String id, Object value)
			throws Throwable {
	}

	@Override
	public IEvalContext resolveObject(GroupEvalContext self, EvalScope scope, String object) throws Throwable {
		return self;
	}

	@Override
	public Object evalObject(GroupEvalContext context, String object, String name, Object[] arguments) throws Throwable {
		return null;
	}

	@Override
	public Object checkMacro(GroupEvalContext evalContext, String object, String name) throws Throwable {
		return null;
	}

	@Override
	public Object evalMacro(GroupEvalContext evalContext, EvalScope scope, String name, Object macro, Object[] arguments, IExecutor executor)
			throws Throwable {
		return null;
	}

	@Override
	public IObjectLoop getLoop(GroupEvalContext evalContext, String name, int loop, Object object) throws Throwable {
		return null;
	}

	@Override
	public IFunImpl evalFuncImpl(GroupEvalContext evalContext, EvalScope scope, String object, String name) throws Throwable {
		// Dispatch depends on the field type registered in the Group under this object name. A
		// function name not handled for that type falls through to return null.
		GroupField groupField = this.group.getGroupField(object);
		if (groupField instanceof DictGroupField) {
			if ("getCode".equals(name)) {
				Object value = evalContext.getValue(object);
				if (value == null)
					throw new RuntimeException("分库计算数据库出错，" + object + "的值为空,请联系开发人员，谢谢。");
				// Translates the raw field value into the dictionary field's caption.
				String result = groupField.getCaption(value);
				return new ReturnValue(result);
			}
		} else {
			if ("getYear".equals(name)) {
				Integer value = TypeConvertor.toInteger(evalContext.getValue(object));
				if (value == null) {
					throw new RuntimeException("分库计算数据库出错，" + object + "的值为空,请联系开发人员，谢谢。");
				}
				int result = 0;
				// Accepts a yyyyMM value (202305 / 100 gives 2023) or a yyyyMMdd value (20230517 /
				// 10000 gives 2023). A value outside both ranges yields 0 instead of failing.
				if (value.intValue() > 190001 && value.intValue() < 300099) {
					result = value.intValue() / 100;
				} else if (value.intValue() > 19000101 && value.intValue() < 30009931) {
					result = value.intValue() / 10000;
				}
				return new ReturnValue(result);
			} else if ("getMonth".equals(name)) {
				Integer value = TypeConvertor.toInteger(evalContext.getValue(object));
				if (value == null) {
					throw new RuntimeException("分库计算数据库出错，" + object + "的值为空,请联系开发人员，谢谢。");
				}
				int result = 0;
				if (value.intValue() > 190001 && value.intValue() < 300099) {
					// Uses the same two layouts as getYear. 202305 % 100 gives 5, and for 20230517
					// the remainder 517 divided by 100 gives 5; any other value gives 0.
					result = value.intValue() % 100;
				} else if (value.intValue() > 19000101 && value.intValue() < 30009931) {
					result = (value.intValue() % 10000) / 100;
				}
				return new ReturnValue(result);
			}
		}
		return null;
	}

	public void finish() {
	}
	
	/**
	 * Collects the distinct names an expression reads, in first-seen order; null or empty input
	 * gives an empty list.
	 */
	public static List<String> getDependency(String exp) {
		List<String> result = new ArrayList<String>();
		Lexer lex = new Lexer();
		if (exp == null || exp.isEmpty())
			return result;
		lex.setContent(exp);
		int lexID = lex.next();
		String s = null;
		while (lexID != -1) {
			// 词法单元 15：取其词值作为依赖项
			if (lexID == 15) {
				s = lex.getLexValue();
				if (!result.contains(s))
					result.add(s);
			// 词法单元 14：取其对象名作为依赖项
			} else if (lexID == 14) {
				s = lex.getObject();
				// Object names containing a dot are skipped, so only single-part object names are
				// collected.
				if (s != null && !s.contains(".") && !result.contains(s))
					result.add(s);
			}
			lexID = lex.next();
		}
		return result;
	}
}
