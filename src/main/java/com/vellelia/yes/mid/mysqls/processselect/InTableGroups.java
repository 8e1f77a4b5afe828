package com.vellelia.yes.mid.mysqls.processselect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.dallatro.jsqlparser.statement.select.FromItem;

/**
 * The FROM items of IN (sub-select) and EXISTS conditions, one group per sub-select, in the order
 * of that sub-select's FROM and JOIN items. Items compare by identity.
 */
public class InTableGroups {
	private final List<List<FromItem>> groups = new ArrayList<List<FromItem>>();
	private final List<Boolean> notInOrExists = new ArrayList<Boolean>();
	// every table met inside the sub-selects, nested ones included
	private final Set<Object> allObjects = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	public void addGroup(List<FromItem> group, boolean isNotInOrExist) {
		groups.add(group);
		notInOrExists.add(isNotInOrExist);
		allObjects.addAll(group);
	}

	public void addInnerObject(Object obj) {
		allObjects.add(obj);
	}

	public boolean contains(FromItem fromItem) {
		for (List<FromItem> group : groups) {
			if (indexOf(group, fromItem) >= 0)
				return true;
		}
		return false;
	}

	public boolean containsObject(Object obj) {
		return allObjects.contains(obj);
	}

	/**
	 * True when a group that came from NOT IN or EXISTS holds one of the tables.
	 */
	public boolean hasNotInOrExist(List<FromItem> tables) {
		for (int i = 0; i < groups.size(); i++) {
			if (!notInOrExists.get(i))
				continue;
			for (FromItem table : tables) {
				if (indexOf(groups.get(i), table) >= 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * The groups cut down to the given tables; null when none of them is in a group.
	 */
	public InTableGroups getSubGroups(List<FromItem> tables) {
		InTableGroups result = null;
		for (int i = 0; i < groups.size(); i++) {
			List<FromItem> sub = new ArrayList<FromItem>();
			for (FromItem item : groups.get(i)) {
				if (indexOf(tables, item) >= 0)
					sub.add(item);
			}
			if (!sub.isEmpty()) {
				if (result == null)
					result = new InTableGroups();
				result.addGroup(sub, notInOrExists.get(i));
			}
		}
		return result;
	}

	public int size() {
		return groups.size();
	}

	public List<FromItem> get(int index) {
		return groups.get(index);
	}

	private static int indexOf(List<FromItem> list, Object item) {
		for (int i = 0, size = list.size(); i < size; i++) {
			if (list.get(i) == item)
				return i;
		}
		return -1;
	}

	@Override
	public String toString() {
		return groups.toString();
	}
}
