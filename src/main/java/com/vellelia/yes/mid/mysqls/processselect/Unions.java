/*
 * Holds the per-branch SubQuerys of a split UNION in the order they were added, with a flag read
 * back through isAll; nothing here merges or runs them.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import java.util.ArrayList;
import java.util.List;

/**
 * A split UNION: one SubQuerys per branch.
 */
public class Unions implements IComplexSQL {
	private final boolean isAll;
	private final List<SubQuerys> subSelectsList = new ArrayList<SubQuerys>();

	public Unions(boolean isAll) {
		this.isAll = isAll;
	}

	public void addSubSelects(SubQuerys subSelects) {
		subSelectsList.add(subSelects);
	}

	public List<SubQuerys> getSubSelectsList() {
		return subSelectsList;
	}

	public boolean isAll() {
		return isAll;
	}
}
