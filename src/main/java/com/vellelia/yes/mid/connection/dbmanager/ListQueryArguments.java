/*
 * Adapts caller-supplied lists to QueryArguments without copying them, so later changes to either
 * list show through. A null value list reads as zero arguments, and a null type list makes
 * supportType false.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import java.util.List;

/**
 * Wraps a value list (and an optional type list) without copying.
 */
public class ListQueryArguments implements QueryArguments {
	private final List<Integer> types;
	private final List<Object> values;

	public ListQueryArguments(List<Integer> types, List<Object> values) {
		this.types = types;
		this.values = values;
	}

	@Override
	public int size() {
		return values == null ? 0 : values.size();
	}

	@Override
	public Object get(int index) {
		return values.get(index);
	}

	@Override
	public boolean supportType() {
		return types != null;
	}

	@Override
	public int getType(int index) {
		// A type list shorter than the values, or a null entry in it, also gives -1, so callers
		// may pass types for only some arguments.
		if (types == null || index >= types.size()) {
			return -1;
		}
		Integer t = types.get(index);
		return t == null ? -1 : t;
	}

	@Override
	public String toString() {
		return String.valueOf(values);
	}
}
