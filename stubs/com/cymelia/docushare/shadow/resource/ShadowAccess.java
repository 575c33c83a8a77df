/*
 * Stand-in for the host server: reads and writes the objects of its store (ShadowStore). Setting
 * properties first notifies each bound BeforeSetPropertiesObserver whose XPath filter holds.
 */
package com.cymelia.docushare.shadow.resource;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.cymelia.docushare.shadow.ShadowConstants;
import com.cymelia.docushare.shadow.error.WebSystemException;
import com.cymelia.docushare.shadow.error.WebUserException;
import com.cymelia.docushare.shadow.features.BeforeSetPropertiesObserver;
import com.cymelia.docushare.util.JDOMUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class ShadowAccess {

    private static final Pattern PROPERTIES = Pattern.compile("/object/(\\d+)/falcon/properties");

    private final ShadowStore store;
    private final Provider<Set<BeforeSetPropertiesObserver>> observers;

    @Inject
    public ShadowAccess(ShadowStore store, Provider<Set<BeforeSetPropertiesObserver>> observers) {
        this.store = store;
        this.observers = observers;
    }

    /** /object/N/falcon/properties gives object N in <found><objects>; any other uri its seeded document or null. */
    public Document get(String uri) {
        Matcher properties = PROPERTIES.matcher(uri);
        if (!properties.matches())
            return store.document(uri);
        Element objects = new Element("objects");
        Element object = store.get(properties.group(1));
        if (object != null)
            objects.addContent(store.render(object));
        return new Document(new Element("found").addContent(objects));
    }

    public Document post(String uri, String xml) throws JDOMException, IOException {
        return post(uri, new SAXBuilder().build(new StringReader(xml)));
    }

    /** /falcon/object stores each /request/object; /object/N/falcon/properties sets properties of N. */
    public Document post(String uri, Document request) {
        if ("/falcon/object".equals(uri)) {
            Element created = new Element("objects");
            for (Element object : JDOMUtil.selectElements(request, "/request/object"))
                created.addContent(new Element("object").setAttribute(ShadowConstants.HANDLE, store.add(object)));
            return new Document(created);
        }
        Matcher properties = PROPERTIES.matcher(uri);
        if (!properties.matches() || store.get(properties.group(1)) == null)
            throw new WebUserException("No object at " + uri);
        notifyObservers(request);
        setProperties(store.get(properties.group(1)), request);
        return get(uri);
    }

    public void postRepresentation(String uri, Document request) {
        post(uri, request);
    }

    private void notifyObservers(Document request) {
        try {
            for (BeforeSetPropertiesObserver observer : observers.get())
                if ("true".equals(XPath.newInstance(observer.getXPathFilter()).valueOf(request)))
                    observer.notify(request);
        } catch (JDOMException e) {
            throw new WebSystemException(e.getMessage());
        }
    }

    /**
     * Merges each mixin element, a declared prefix name standing for its mixin, into target: its
     * properties replace those of the same name; enabled="false" removes the mixin.
     */
    private void setProperties(Element target, Document request) {
        Map<String, String> prefixes = new HashMap<String, String>();
        for (Element prefix : JDOMUtil.selectElements(request, "/request/prefixes/prefix[@name]"))
            prefixes.put(prefix.getAttributeValue("name"), prefix.getTextTrim().replaceAll("/$", ""));
        for (Element object : JDOMUtil.selectElements(request, "/request/object | /request/objects/object")) {
            for (Object child : object.getChildren()) {
                Element mixin = (Element) child;
                String name = prefixes.containsKey(mixin.getName()) ? prefixes.get(mixin.getName()) : mixin.getName();
                if ("false".equals(mixin.getAttributeValue(ShadowConstants.ENABLED))) {
                    target.removeChild(name);
                    continue;
                }
                Element stored = target.getChild(name);
                if (stored == null)
                    target.addContent(stored = new Element(name));
                for (Object property : mixin.getChildren())
                    stored.removeChildren(((Element) property).getName());
                for (Object property : mixin.getChildren())
                    stored.addContent((Element) ((Element) property).clone());
            }
        }
    }
}
