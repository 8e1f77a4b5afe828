/*
 * Reads and writes the Key, Caption, Description and RelationTableName attributes of a data struct
 * element. AbstractLoad calls load before the element's child elements are read, so only
 * attributes are handled here.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStruct;
import com.vellelia.yes.meta.persist.dom.BaseDomAction;
import com.vellelia.yigo.common.dom.DomHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetaDataStructAction extends BaseDomAction<MetaDataStruct> {
	@Override
	public void load(Document doc, Element ele, MetaDataStruct instance, int runType) {
		instance.setKey(DomHelper.readAttr(ele, "Key", ""));
		instance.setCaption(DomHelper.readAttr(ele, "Caption", ""));
		instance.setDescription(DomHelper.readAttr(ele, MetaDataStructConstants.STR_Description, ""));
		instance.setRelationTableName(DomHelper.readAttr(ele, MetaDataStructConstants.STR_RelationTableName, ""));
	}

	@Override
	public void save(Document doc, Element ele, MetaDataStruct instance, int runType) {
		// Save passes the same empty default that load falls back to, so each attribute uses one
		// default on both sides.
		DomHelper.writeAttr(ele, "Key", instance.getKey(), "");
		DomHelper.writeAttr(ele, "Caption", instance.getCaption(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_Description, instance.getDescription(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_RelationTableName, instance.getRelationTableName(), "");
	}
}
