/*
 * Collects typed arguments in call order, keeping the type list and value list in step so that
 * index i of each describes the same argument. supportType is therefore always true. addLongArg
 * and addIntArg are addArg with the codes 1010 and 1001.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import java.util.ArrayList;

/**
 * Typed arguments of one execution of a prepared statement.
 */
public class PSArgs implements QueryArguments {
	private final ArrayList<Integer> types = new ArrayList<Integer>();
	private final ArrayList<Object> values = new ArrayList<Object>();

	public PSArgs() {
	}

	public void addArg(int dataType, Object value) {
		types.add(dataType);
		values.add(value);
	}

	public void addLongArg(Long value) {
		addArg(1010, value);
	}

	public void addIntArg(Integer value) {
		// A null value is still recorded, together with its type.
		addArg(1001, value);
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public Object get(int index) {
		return values.get(index);
	}

	@Override
	public boolean supportType() {
		return true;
	}

	@Override
	public int getType(int index) {
		return types.get(index);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
