/*
 * Hooks the table collection into the DOM action framework; its load and save read and write no
 * attributes of the collection element itself.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructTableCollection;
import com.vellelia.yes.meta.persist.dom.BaseDomAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetaDataStructTableCollectionAction extends BaseDomAction<MetaDataStructTableCollection>
{
	@Override
	public void load(Document doc, Element bodyEle, MetaDataStructTableCollection meta, int runType)
	{
	}
	
	@Override
	public void save(Document doc, Element bodyEle, MetaDataStructTableCollection meta, int runType) {
	}
	
}
