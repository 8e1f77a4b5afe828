/*
 * Dom action for the data-struct column collection whose load and save are both empty, so the
 * collection element's own attributes are neither read nor written.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructColumnCollection;
import com.vellelia.yes.meta.persist.dom.BaseDomAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetaDataStructColumnCollectionAction extends BaseDomAction<MetaDataStructColumnCollection>{

	@Override
	public void load(Document doc, Element ele, MetaDataStructColumnCollection instance, int Ver) {
		
	}

	@Override
	public void save(Document doc, Element ele, MetaDataStructColumnCollection instance, int Ver) {
		
	}

}
