/*
 * Maps each data-struct XML element name to the action object that loads and saves it. The map is
 * served through a single shared instance that is created on first request.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.meta.persist.dom.MetaActionMap;

public class MetaDataStructActionMap extends MetaActionMap {

	private MetaDataStructActionMap() {
		super();
	}

	@Override
	protected Object[][] getActionLookupTable() {
		return new Object[][] { { "DataStruct", new MetaDataStructAction() }, 
		{"DataStructTable",new MetaDataStructTableAction()},
		{"DataStructTableCollection",new MetaDataStructTableCollectionAction()},
		{"DataStructColumn",new MetaDataStructColumnAction()},
		{"DataStructColumnCollection",new MetaDataStructColumnCollectionAction()},
		{"DataStructSource",new MetaDataStructSourceAction()},
		{"DataStructSourceColumn",new MetaDataStructSourceColumnAction()},
		{"DataStructSourceColumnCollection",new MetaDataStructSourceColumnCollectionAction()}
		};
	}

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MetaDataStructActionMap instance = null;

	public static MetaDataStructActionMap getInstance() {
		if (instance == null) {
			instance = new MetaDataStructActionMap();
		}
		return instance;
	}

	@Override
	protected Object[][] getHostActionLookupTable() {
		return null;
	}
}
