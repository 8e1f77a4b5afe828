/*
 * Merges several partial result sets of a DISTINCT query into one with no repeated rows. The first
 * set is deduplicated in place. Rows from the other sets are then appended when their key is new,
 * and the list is finally replaced by that single merged set.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistinctProcess {

	/**
	 * distinct 处理
	 */
	public static boolean process(SelectSqlInfo select, List<ResultSetGetObjectByPos> rsList) throws SQLException {
		if (select.isDistinct() && rsList.size() > 1) {
			boolean ret = distinctData(rsList);
			return ret;
		}
		return false;
	}

	/**
	 * distinct的归并实现
	 */
	public static boolean distinctData(List<ResultSetGetObjectByPos> rsList) throws SQLException {
		DataTableResultSet result = DataTableResultSet.wrap(rsList.get(0));
		// The key covers the first columnCount minus hidden-count columns; the remaining columns
		// are neither compared nor copied into appended rows.
		int groupColumnCount = result.getMetaData().getColumnCount() - result.getHiddenColumnCount();
		Map<GroupValue, Integer> groupValues = new HashMap<>();
		int oldPos = result.getRow();
		DataTable dataTable = result.getDataTable();
		// Walking backwards lets delete(pos) remove a row without shifting rows still to be
		// visited, so the highest-index copy of each key survives.
		for (int pos = dataTable.size() - 1; pos >= 0; pos--) {
			GroupValue groupValue = new GroupValue(groupColumnCount);
			for (int i = 0; i < groupColumnCount; i++) {
				groupValue.values[i] = dataTable.getObject(pos, i);
			}
			if (groupValues.containsKey(groupValue)) {
				dataTable.delete(pos);
			} else {
				groupValues.put(groupValue, pos);
			}
		}
		
		if(oldPos < dataTable.size()) {
			result.absolute(oldPos);
		}
		else {
			result.last();
		}
		
		int size = rsList.size();
		for(int rsIndex = 1; rsIndex<size; rsIndex++) {
			ResultSet rs = rsList.get(rsIndex);
			int rsPos = rs.getRow();
			// Each extra set is scanned from its start, and its cursor is put back afterwards.
			rs.beforeFirst();
			while(rs.next()) {
				GroupValue groupValue = new GroupValue(groupColumnCount);
				for (int i = 0; i < groupColumnCount; i++) {
					groupValue.values[i] = rs.getObject(i+1);
				}
				if(!groupValues.containsKey(groupValue)) {
					result.insertRow();
					for (int i = 0; i < groupColumnCount; i++) {
						result.updateObject(i+1, groupValue.values[i]);
					}
					groupValues.put(groupValue, result.getRow());
				}
			}
			rs.absolute(rsPos);
		}

		rsList.clear();
		rsList.add(result);
		return true;
	}

}
