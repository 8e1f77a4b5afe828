/*
 * Hooks the source column collection into the DOM action framework; its load and save neither read
 * nor write any attribute of the collection's own element.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructSourceColumnCollection;
import com.vellelia.yes.meta.persist.dom.BaseDomAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetaDataStructSourceColumnCollectionAction extends BaseDomAction<MetaDataStructSourceColumnCollection>
{
	@Override
	public void load(Document doc, Element bodyEle, MetaDataStructSourceColumnCollection meta, int runType) {
		
	}

	@Override
	public void save(Document doc, Element bodyEle, MetaDataStructSourceColumnCollection meta, int runType) {
		
	}
	
}
