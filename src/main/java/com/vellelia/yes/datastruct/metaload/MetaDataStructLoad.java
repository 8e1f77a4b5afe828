/*
 * Builds a MetaDataStruct from an already parsed DOM document through the data-struct action map,
 * then post-processes the result. The stream and resolver entry points throw
 * NotImplementedException, so callers must pass a Document.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStruct;
import com.vellelia.yes.meta.persist.dom.AbstractLoad;
import com.vellelia.yigo.meta.base.AbstractMetaObject;
import com.vellelia.yigo.meta.base.IMetaActionMap;
import com.vellelia.yigo.meta.base.IMetaResolver;
import com.vellelia.yigo.meta.base.MetaException;

import java.io.InputStream;

import org.apache.commons.lang3.NotImplementedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetaDataStructLoad extends AbstractLoad {

	public MetaDataStructLoad(int verFlag) {
		super(verFlag);
	}
	
	@Override
	protected AbstractMetaObject newRootMetaObject(Element element) {
		return new MetaDataStruct();
	}

	@Override
	public void load(InputStream in) throws Throwable {
		throw new NotImplementedException("Code is not implemented");
	}

	@Override
	public void load(Document doc) throws MetaException {
		super.load(doc);
		// Post-processing runs only when the base load produced a root object.
		if (rootMetaObject!=null) {
			rootMetaObject.doPostProcess(0, null);
		}
	}

	@Override
	public void load(IMetaResolver resolver, String resource) throws Exception {
		throw new NotImplementedException("Code is not implemented");
	}
	
	@Override
	protected IMetaActionMap getActionMap() {
		return MetaDataStructActionMap.getInstance();
	}

	/**
	 * Registers no extension actions, and checkExtend reports no extension for any node.
	 */
	@Override
	protected IMetaActionMap getExtendActionMap() {
		return null;
	}

	@Override
	public boolean checkExtend(AbstractMetaObject meta, Object node) {
		return false;
	}
}
