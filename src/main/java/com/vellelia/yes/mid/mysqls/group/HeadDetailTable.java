/*
 * Names a head table, a detail table and the detail column that refers to the head row's OID, with
 * equality and hashing that ignore letter case.
 */
package com.vellelia.yes.mid.mysqls.group;

public class HeadDetailTable {
	public final String headTableName;
	public final String detailTableName;
	public final String columnNameRefHeadOID;
	
	public HeadDetailTable(String headTableName, String detailTableName, String columnNameRefHeadOID) {
		this.headTableName = headTableName;
		this.detailTableName = detailTableName;
		this.columnNameRefHeadOID = columnNameRefHeadOID;
	}

	@Override
	public int hashCode() {
		// Hashes the head-column-detail string without regard to case, so that objects equal under
		// the case-ignoring equals also get equal hashes.
		return caseInsensitiveHash(toString());
	}

	private static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		// Null or any other type is unequal; otherwise all three names must match, ignoring case.
		if (obj == null || !(obj instanceof HeadDetailTable))
			return false;
		HeadDetailTable tmp = (HeadDetailTable) obj;
		if (this.headTableName.equalsIgnoreCase(tmp.headTableName)
				&& this.detailTableName.equalsIgnoreCase(tmp.detailTableName)
				&& this.columnNameRefHeadOID.equalsIgnoreCase(tmp.columnNameRefHeadOID)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return new StringBuilder(100).append(headTableName).append("-").append(columnNameRefHeadOID).append("-").append(detailTableName).toString();
	}
	
}
