package com.vellelia.yes.meta.persist.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the attributes of one XML element into its meta object and writes them back.
 */
public abstract class BaseDomAction<T> {
	public abstract void load(Document doc, Element ele, T instance, int runType);

	public abstract void save(Document doc, Element ele, T instance, int runType);
}
