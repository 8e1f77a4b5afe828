/*
 * Reads and writes the Key, Caption, DataStruct and Description attributes of a data struct source
 * element, each with an empty default. The source's columns are not read here: AbstractLoad reads
 * the child elements after load returns and routes them through the source's
 * createChildMetaObject.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructSource;
import com.vellelia.yes.meta.persist.dom.BaseDomAction;
import com.vellelia.yigo.common.dom.DomHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetaDataStructSourceAction extends BaseDomAction<MetaDataStructSource> {
	@Override
	public void load(Document doc, Element ele, MetaDataStructSource instance, int runType) {
		instance.setKey(DomHelper.readAttr(ele, "Key", ""));
		instance.setCaption(DomHelper.readAttr(ele, "Caption", ""));
		instance.setDataStruct(DomHelper.readAttr(ele, MetaDataStructConstants.STR_DataStruct, ""));
		instance.setDescription(DomHelper.readAttr(ele, MetaDataStructConstants.STR_Description, ""));
	}

	@Override
	public void save(Document doc, Element ele, MetaDataStructSource instance, int runType) {
		DomHelper.writeAttr(ele, "Key", instance.getKey(), "");
		DomHelper.writeAttr(ele, "Caption", instance.getCaption(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_DataStruct, instance.getDataStruct(), "");
		DomHelper.writeAttr(ele, MetaDataStructConstants.STR_Description, instance.getDescription(), "");
	}
}
