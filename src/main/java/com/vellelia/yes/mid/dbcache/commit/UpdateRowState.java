/*
 * Records, for one modified row, which columns changed and which of those are additive ValueDiff
 * updates, plus three version flags. getUpdateRowState fills it and createSQL uses it as a HashMap
 * key, so rows with the same pattern share one UPDATE statement built by getUpdateSQL.
 */
package com.vellelia.yes.mid.dbcache.commit;

import java.util.BitSet;

public class UpdateRowState {

	/** 每列占两位：第一位表示有值变化，第二位表示差值更新 */
	private final BitSet bitSet;

	boolean hasVerID;

	boolean hasVerIDValue;

	boolean checkVerID;

	public UpdateRowState(int columnCount) {
		// The size is only a hint; the BitSet grows if a larger index is set.
		bitSet = new BitSet(columnCount * 2);
	}

	public void hasValue(int columnIndex) {
		bitSet.set(columnIndex * 2);
	}

	public void hasNoValue(int columnIndex) {
		bitSet.clear(columnIndex * 2);
	}

	public boolean isHasValue(int columnIndex) {
		return bitSet.get(columnIndex * 2);
	}

	public void setDiffValue(int columnIndex) {
		bitSet.set(columnIndex * 2 + 1);
	}

	public void setNoDiffValue(int columnIndex) {
		bitSet.clear(columnIndex * 2 + 1);
	}

	public boolean isDiffValue(int columnIndex) {
		return bitSet.get(columnIndex * 2 + 1);
	}

	public boolean hasVerID() {
		return hasVerID;
	}

	public void setHasVerID() {
		hasVerID = true;
	}

	public boolean hasVerIDValue() {
		return hasVerIDValue;
	}

	public void setHasVerIDValue() {
		hasVerIDValue = true;
	}

	public boolean isCheckVerID() {
		return checkVerID;
	}

	public void setCheckVerID(boolean checkVerID) {
		this.checkVerID = checkVerID;
	}

	@Override
	public int hashCode() {
		// Folds the three flags into the low bits, so states that differ only in flags hash apart;
		// since every field feeds equals and hashCode, checkVerID must be set before the object
		// goes into a map.
		return bitSet.hashCode() * 8 + (hasVerID ? 4 : 0) + (hasVerIDValue ? 2 : 0) + (checkVerID ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof UpdateRowState) {
			UpdateRowState o2 = (UpdateRowState) obj;
			if (bitSet.equals(o2.bitSet) && hasVerID == o2.hasVerID && hasVerIDValue == o2.hasVerIDValue
					&& checkVerID == o2.checkVerID) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Looks only at column bits, so a state with version flags but no changed column counts as
	 * empty.
	 */
	public boolean isEmpty() {
		return bitSet.isEmpty();
	}

}
