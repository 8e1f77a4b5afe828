package com.vellelia.yes.mid.mysqls.group.meta;

/**
 * How a table takes part in a sharding group (see TableGroupProps). A fixed type holds for the
 * table whatever its head table; a variable one is recorded per head table.
 */
public enum TableGroupType {
	// table outside the group for a given head table
	NotGroup(false),
	// grouped table without head/detail structure
	SimpleTable(true),
	// head table whose own columns decide the data source
	HeadTableInGroupByHeadTable(true),
	// detail of such a head
	DetailTableInGroupByHeadTable(false),
	// head table whose detail rows decide the data source
	HeadTableInGroupByDetailTable(true),
	// detail table carrying the group columns
	DetailTableInGroupByDetailTable(true),
	// other detail of a head grouped by a detail
	OtherDetailTableInGroupByDetailTable(false),
	// child of a detail-grouped detail
	SonDetailTableInGroupByDetailTable(false),
	// extra detail table configured in the group
	DetailTableExtra(true),
	// relation table of data objects
	DataObjectRelationTable(true);

	private final boolean fixedType;

	TableGroupType(boolean fixedType) {
		this.fixedType = fixedType;
	}

	public boolean isFixedType() {
		return fixedType;
	}
}
