package com.vellelia.yes.meta.persist.dom;

import com.vellelia.yigo.common.dom.DomHelper;
import com.vellelia.yigo.meta.base.AbstractMetaObject;
import com.vellelia.yigo.meta.base.IMetaActionMap;
import com.vellelia.yigo.meta.base.IMetaResolver;
import com.vellelia.yigo.meta.base.MetaException;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads a meta object tree from XML: the root element gives the root object, each element is read
 * by the action of its tag, and its child elements become child objects of the object that reads
 * them (see {@link IMetaParent}).
 */
public abstract class AbstractLoad {
	/** Code of the MetaException thrown for an element no action or parent knows. */
	public static final int UNKNOWN_ELEMENT = 1;

	/** A meta object that holds child objects: creates one per child element, then takes it once loaded. */
	public interface IMetaParent {
		/** A new (or the owned) child for the element's tag; null when the tag is not a child of this object. */
		AbstractMetaObject createChildMetaObject(String tagName);

		/** Takes a child after its element and sub elements are read. */
		void addChildMetaObject(AbstractMetaObject child);
	}

	protected final int runType;

	protected AbstractMetaObject rootMetaObject;

	public AbstractLoad(int runType) {
		this.runType = runType;
	}

	protected abstract AbstractMetaObject newRootMetaObject(Element ele);

	protected abstract IMetaActionMap getActionMap();

	protected abstract IMetaActionMap getExtendActionMap();

	public abstract boolean checkExtend(AbstractMetaObject meta, Object node);

	public AbstractMetaObject getRootMetaObject() {
		return rootMetaObject;
	}

	public void load(InputStream in) throws Throwable {
		load(DomHelper.createDocument(in));
	}

	public void load(IMetaResolver resolver, String resource) throws Exception {
		InputStream in = resolver.read(resource, 0);
		if (in == null) {
			throw new MetaException(UNKNOWN_ELEMENT, "Resource " + resource + " not found.");
		}
		try {
			load(DomHelper.createDocument(in));
		} finally {
			in.close();
		}
	}

	public void load(Document doc) throws MetaException {
		Element root = doc.getDocumentElement();
		rootMetaObject = root == null ? null : newRootMetaObject(root);
		if (rootMetaObject != null) {
			loadElement(doc, root, rootMetaObject);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadElement(Document doc, Element ele, AbstractMetaObject meta) {
		IMetaActionMap map = checkExtend(meta, ele) ? getExtendActionMap() : getActionMap();
		BaseDomAction action = map instanceof MetaActionMap ? ((MetaActionMap) map).getAction(ele.getTagName()) : null;
		if (action == null) {
			throw new MetaException(UNKNOWN_ELEMENT, "No load action for element " + ele.getTagName() + ".");
		}
		action.load(doc, ele, meta, runType);
		for (Element childEle : DomHelper.getChildList(ele)) {
			AbstractMetaObject child = meta instanceof IMetaParent ? ((IMetaParent) meta).createChildMetaObject(childEle.getTagName()) : null;
			if (child == null) {
				throw new MetaException(UNKNOWN_ELEMENT, "Element " + childEle.getTagName() + " is not allowed in " + ele.getTagName() + ".");
			}
			loadElement(doc, childEle, child);
			((IMetaParent) meta).addChildMetaObject(child);
		}
	}
}
