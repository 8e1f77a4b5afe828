/*
 * Copies a data structure table's descriptive attributes between its XML element and the table
 * object. Load reads each attribute with an empty-string default, so a missing attribute becomes
 * "" rather than null; save writes the same attributes back with that same default.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yes.meta.persist.dom.BaseDomAction;
import com.vellelia.yigo.common.dom.DomHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetaDataStructTableAction extends BaseDomAction<MetaDataStructTable>
{
	@Override
	public void load(Document doc, Element bodyEle, MetaDataStructTable obj, int runType)
	{
		obj.setKey(DomHelper.readAttr(bodyEle, "Key", ""));
		obj.setCaption(DomHelper.readAttr(bodyEle, "Caption", ""));
		obj.setRefTable(DomHelper.readAttr(bodyEle, "RefTable", ""));
		obj.setRefDataObject(DomHelper.readAttr(bodyEle, "RefDataObject", ""));
		obj.setRefForm(DomHelper.readAttr(bodyEle, "RefForm", ""));
		obj.setWhereClause(DomHelper.readAttr(bodyEle, "WhereClause", ""));
	}
	
	@Override
	public void save(Document doc, Element bodyEle, MetaDataStructTable obj, int runType)
	{
		DomHelper.writeAttr(bodyEle, "Key", obj.getKey(), "");
		DomHelper.writeAttr(bodyEle, "Caption", obj.getCaption(), "");
		DomHelper.writeAttr(bodyEle, "RefTable", obj.getRefTable(), "");
		// A RefDataObject the table flags as calculated is written as the empty default instead of
		// its value, so a derived reference is not stored in the XML; RefForm on the next line
		// follows the same rule.
		DomHelper.writeAttr(bodyEle, "RefDataObject", obj.isCalcedRefDataObject() ? "" : obj.getRefDataObject(), "");
		DomHelper.writeAttr(bodyEle, "RefForm", obj.isCalcedRefForm() ? "" : obj.getRefForm(), "");
		DomHelper.writeAttr(bodyEle, "WhereClause", obj.getWhereClause(), "");
	}
}
