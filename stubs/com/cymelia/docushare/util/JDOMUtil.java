/* Stand-in for the host server's JDOM helpers: XPath through JDOM's org.jdom.xpath.XPath (jaxen). */
package com.cymelia.docushare.util;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public final class JDOMUtil {

    private JDOMUtil() {
    }

    /** The first element that xpath selects in context (a Document or an Element), or null. */
    public static Element selectElement(Object context, String xpath) {
        Object node = selectNode(context, xpath);
        return node instanceof Element ? (Element) node : null;
    }

    public static List<Element> selectElements(Object context, String xpath) {
        List<Element> elements = new ArrayList<Element>();
        try {
            for (Object node : XPath.selectNodes(context, xpath))
                if (node instanceof Element)
                    elements.add((Element) node);
        } catch (JDOMException e) {
            throw new IllegalArgumentException(xpath, e);
        }
        return elements;
    }

    /** The value of the first match: an attribute's value or an element's text; dflt when none matches. */
    public static String ref(Object context, String xpath, String dflt) {
        Object node = selectNode(context, xpath);
        if (node instanceof Attribute)
            return ((Attribute) node).getValue();
        if (node instanceof Element)
            return ((Element) node).getText();
        return dflt;
    }

    public static String selectAttributeValue(Object context, String xpath, String dflt) {
        return ref(context, xpath, dflt);
    }

    /** The root element on one line; empty for a document without a root. */
    public static String jdomToString(Document doc) {
        return doc.hasRootElement() ? new XMLOutputter(Format.getCompactFormat()).outputString(doc.getRootElement()) : "";
    }

    private static Object selectNode(Object context, String xpath) {
        try {
            return XPath.selectSingleNode(context, xpath);
        } catch (JDOMException e) {
            throw new IllegalArgumentException(xpath, e);
        }
    }
}
