package com.vellelia.yes.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Local variables of a formula, chained to the enclosing scope.
 */
public class EvalScope {
	private final EvalScope parent;
	private Map<String, Object> vars;

	public EvalScope(EvalScope parent) {
		this.parent = parent;
	}

	public boolean has(String name) {
		for (EvalScope s = this; s != null; s = s.parent) {
			if (s.vars != null && s.vars.containsKey(name.toLowerCase()))
				return true;
		}
		return false;
	}

	public Object get(String name) {
		for (EvalScope s = this; s != null; s = s.parent) {
			if (s.vars != null && s.vars.containsKey(name.toLowerCase()))
				return s.vars.get(name.toLowerCase());
		}
		return null;
	}

	// sets the variable where it is defined, else in this scope
	public void set(String name, Object value) {
		for (EvalScope s = this; s != null; s = s.parent) {
			if (s.vars != null && s.vars.containsKey(name.toLowerCase())) {
				s.vars.put(name.toLowerCase(), value);
				return;
			}
		}
		if (vars == null)
			vars = new HashMap<String, Object>();
		vars.put(name.toLowerCase(), value);
	}
}
