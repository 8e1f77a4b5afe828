/*
 * Maps a data struct column element to its meta object and back: key, caption, owning struct
 * table, reference column, where clause, data type and the three size attributes. Load turns text
 * into numbers through readInt and parseDataType, and save turns them back into text, writing the
 * data type by name.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructColumn;
import com.vellelia.yes.meta.persist.dom.BaseDomAction;
import com.vellelia.yigo.common.def.DataType;
import com.vellelia.yigo.common.dom.DomHelper;
import com.vellelia.yigo.meta.base.MetaException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DataType is written as its name (DataType.toString) and read as a name or a code; -1 (none)
 * is neither read nor written. Length, Precision and Scale default to 0.
 */
public class MetaDataStructColumnAction extends BaseDomAction<MetaDataStructColumn> {
	/**
	 * The codes whose names parseDataType accepts; a name is compared with DataType.toString of
	 * each code, in this order, ignoring case.
	 */
	private static final int[] TYPES = { 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1101 };

	@Override
	public void load(Document doc, Element ele, MetaDataStructColumn instance, int runType) {
		instance.setKey(DomHelper.readAttr(ele, "Key", ""));
		instance.setCaption(DomHelper.readAttr(ele, "Caption", ""));
		instance.setDataStructTableKey(DomHelper.readAttr(ele, MetaDataStructConstants.STR_DataStructTable, ""));
		instance.setRefColumn(DomHelper.readAttr(ele, MetaDataStructConstants.STR_RefColumn, ""));
		instance.setWhereClause(DomHelper.readAttr(ele, MetaDataStructConstants.STR_WhereClause, ""));
		// A missing or blank DataType becomes -1, which save writes back as empty.
		instance.setDataType(parseDataType(DomHelper.readAttr(ele, "DataType", "")));
		instance.setLength(readInt(ele, "Length"));
		instance.setPrecision(readInt(ele, "Precision"));
		instance.setScale(readInt(ele, "Scale"));
	}

	@Override
	public void save(Document doc, Element ele, MetaDataStructColumn instance, int runType) {
		DomHelper.writeAttr(ele, "Key", instance.getKey(), "");
		DomHelper.writeAttr(ele, "Caption", instance.getCaption(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_DataStructTable, instance.getDataStructTableKey(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_RefColumn, instance.getRefColumn(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_WhereClause, instance.getWhereClause(), "");
		// -1 is written as empty instead of being passed to DataType.toString, so a column without
		// a type loads back as -1.
		DomHelper.writeAttr(ele, "DataType", instance.getDataType() == -1 ? "" : DataType.toString(instance.getDataType()), "");
		DomHelper.writeAttr(ele, "Length", String.valueOf(instance.getLength()), "0");
		DomHelper.writeAttr(ele, "Precision", String.valueOf(instance.getPrecision()), "0");
		DomHelper.writeAttr(ele, "Scale", String.valueOf(instance.getScale()), "0");
	}

	/**
	 * Blank or missing text gives 0, and the value is trimmed first, so ' 12 ' gives 12; text that
	 * is not an integer throws NumberFormatException.
	 */
	private static int readInt(Element ele, String name) {
		String v = DomHelper.readAttr(ele, name, "").trim();
		return v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	private static int parseDataType(String text) {
		String t = text.trim();
		if (t.isEmpty()) {
			return -1;
		}
		// Numeric text, negative included, is taken as the code itself without being checked
		// against TYPES, e.g. '1003' gives 1003.
		if (t.matches("-?\\d+")) {
			return Integer.parseInt(t);
		}
		for (int type : TYPES) {
			if (DataType.toString(type).equalsIgnoreCase(t)) {
				return type;
			}
		}
		// A name that matches no listed code fails the whole load.
		throw new MetaException(1, "Unknown data type " + text + ".");
	}
}
