// Stands in for the host platform: XML DOM helpers.
package com.vellelia.yigo.common.dom;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DomHelper {
	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(false);
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return f.newDocumentBuilder();
	}

	public static Document createDocument(InputStream in) throws Exception {
		return newBuilder().parse(in);
	}

	public static Document createDocument(String xml) throws Exception {
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}

	// Child elements of an element, in document order
	public static List<Element> getChildList(Element e) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}

	public static String readAttr(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	public static boolean readAttr(Element e, String name, boolean def) {
		if (!e.hasAttribute(name)) {
			return def;
		}
		String v = e.getAttribute(name).trim();
		return v.isEmpty() ? def : Boolean.parseBoolean(v);
	}

	// Sets the attribute unless the value is null or equals the default
	public static void writeAttr(Element e, String name, String value, String def) {
		if (value == null || value.equals(def)) {
			return;
		}
		e.setAttribute(name, value);
	}

	public static void writeAttr(Element e, String name, boolean value, boolean def) {
		if (value != def) {
			e.setAttribute(name, String.valueOf(value));
		}
	}
}
