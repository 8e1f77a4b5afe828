/*
 * Reads and writes one data-struct source column as attributes of its XML element: key, original
 * table, original column, constant value, where clause and outer-join flag.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructSourceColumn;
import com.vellelia.yes.meta.persist.dom.BaseDomAction;
import com.vellelia.yigo.common.dom.DomHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetaDataStructSourceColumnAction extends BaseDomAction<MetaDataStructSourceColumn> {

	@Override
	public void load(Document doc, Element ele, MetaDataStructSourceColumn instance, int Ver) {
		// Missing attributes load as empty strings, and the outer-join flag loads as false.
		instance.setKey(DomHelper.readAttr(ele, "Key", ""));

		instance.setOriginalTable(DomHelper.readAttr(ele, MetaDataStructConstants.STR_OriginalTable, ""));
		instance.setOriginalColumn(DomHelper.readAttr(ele, MetaDataStructConstants.STR_OriginalColumn, ""));
		instance.setConstValue(DomHelper.readAttr(ele, MetaDataStructConstants.STR_ConstValue, ""));
		instance.setWhereClause(DomHelper.readAttr(ele, MetaDataStructConstants.STR_WhereClause, ""));
		instance.setOuterJoin(DomHelper.readAttr(ele, MetaDataStructConstants.STR_IsOuterJoin, false));
	}

	@Override
	public void save(Document doc, Element ele, MetaDataStructSourceColumn instance, int Ver) {
		// Uses the same attribute names and defaults as load, so both methods must change together
		// when an attribute is added.
		DomHelper.writeAttr(ele, "Key", instance.getKey(), "");

		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_OriginalTable, instance.getOriginalTable(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_OriginalColumn, instance.getOriginalColumn(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_ConstValue, instance.getConstValue(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_WhereClause, instance.getWhereClause(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_IsOuterJoin, instance.isOuterJoin(), false);
	}

}
