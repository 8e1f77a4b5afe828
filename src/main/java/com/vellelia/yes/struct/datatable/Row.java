package com.vellelia.yes.struct.datatable;

/**
 * One row of a data table: live values, the values before the first change, state and bookmark.
 * States: 0 normal, 1 new, 2 modified, 3 deleted.
 */
public class Row {
	private final Object[] dataList;
	private Object[] originalDataList;
	private int state;
	private int bookmark;

	public Row(int columnCount, int bookmark, int state) {
		this.dataList = new Object[columnCount];
		this.bookmark = bookmark;
		this.state = state;
	}

	/** The live value array; writes go straight into the row. */
	public Object[] getDataList() {
		return dataList;
	}

	/** Values before modification, or the current values when none were kept. */
	public Object[] getOriginalDataList() {
		return originalDataList == null ? dataList : originalDataList;
	}

	public Object getObject(int columnIndex) {
		return dataList[columnIndex];
	}

	public Object getOriginalObject(int columnIndex) {
		return originalDataList == null ? dataList[columnIndex] : originalDataList[columnIndex];
	}

	public void setObject(int columnIndex, Object value) {
		// the first change of an unchanged row keeps the old values
		if (state == 0) {
			createOriginData();
			state = 2;
		}
		dataList[columnIndex] = value;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isDeleted() {
		return state == 3;
	}

	public int getBookmark() {
		return bookmark;
	}

	public void impl_SetBookmarkSeed(int bookmark) {
		this.bookmark = bookmark;
	}

	/** Keeps a copy of the current values as the original ones. */
	public void createOriginData() {
		originalDataList = dataList.clone();
	}

	/** Marks an unchanged row as modified after its values were written in place. */
	public void stateUpdate() {
		if (state == 0) {
			state = 2;
		}
	}

	/** The table reads values straight from the rows, so there is no index to rebuild. */
	public void updateIndex() {
	}

	/** Accepts the changes: state 0, originals dropped. */
	public void acceptChanges() {
		state = 0;
		originalDataList = null;
	}
}
