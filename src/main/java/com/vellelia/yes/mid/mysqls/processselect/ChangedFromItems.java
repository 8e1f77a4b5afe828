/*
 * Collects the DeletedSubSelect and InsertJoin changes of a query in one lazily created list; each
 * add also makes the shared RegularSql rewrite the columns of the given select.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dallatro.jsqlparser.statement.select.PlainSelect;

public class ChangedFromItems implements Iterable<ChangedFromItem> {
	List<ChangedFromItem> datas;
	
	RegularSql regularSql;

	public ChangedFromItems(RegularSql regularSql) {
		this.regularSql = regularSql;
	}

	/**
	 * Always returns true. The list is created on the first add, so until then getSize reports 0
	 * and getDatas returns null.
	 */
	public boolean addDeletedSubSelect(PlainSelect plainSelect, DeletedSubSelect deletedSubSelect) {
		if (datas == null) {
			datas = new ArrayList<ChangedFromItem>();
		}
		datas.add(deletedSubSelect);
		regularSql.changeColumn(plainSelect);
		return true;
	}

	public boolean addInsertJoin(PlainSelect plainSelect, InsertJoin insertJoin) {
		if (datas == null) {
			datas = new ArrayList<ChangedFromItem>();
		}
		datas.add(insertJoin);
		regularSql.changeColumn(plainSelect);
		return true;
	}

	@Override
	public Iterator<ChangedFromItem> iterator() {
		return datas.iterator();
	}

	/**
	 * @return the number of items
	 */
	public int getSize() {
		if (datas != null) {
			return datas.size();
		}
		return 0;
	}

	/**
	 * @return the datas
	 */
	public List<ChangedFromItem> getDatas() {
		return datas;
	}

}
