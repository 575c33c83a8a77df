/*
 * Stand-in for the host server: its object store, in memory, loaded from the seed (stubs/seed.xml).
 * An object is <object class="C" handle="N"> with one child element per mixin, named by its full
 * class name, holding the property elements.
 */
package com.cymelia.docushare.shadow.resource;

import com.google.inject.Singleton;
import com.cymelia.docushare.shadow.ShadowConstants;
import com.cymelia.docushare.util.JDOMUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

@Singleton
public class ShadowStore {

    private final Map<String, Element> objects = new LinkedHashMap<String, Element>();
    private final Map<String, Document> documents = new HashMap<String, Document>();
    private final List<String> kvServiceNames = new ArrayList<String>();
    private int nextHandle = 1;

    public void load(String seedPath) throws JDOMException, IOException {
        Element seed = new SAXBuilder().build(new File(seedPath)).getRootElement();
        for (Element object : JDOMUtil.selectElements(seed, "objects/object"))
            put(object.getAttributeValue(ShadowConstants.HANDLE), (Element) object.clone());
        for (Element document : JDOMUtil.selectElements(seed, "document"))
            documents.put(document.getAttributeValue("uri"), new Document((Element) JDOMUtil.selectElement(document, "*").clone()));
        for (Element service : JDOMUtil.selectElements(seed, "kvService"))
            kvServiceNames.add(service.getAttributeValue("name"));
    }

    /** Stores a copy of object under the next free handle and returns that handle. */
    public String add(Element object) {
        String handle = String.valueOf(nextHandle);
        Element stored = (Element) object.clone();
        stored.setAttribute(ShadowConstants.HANDLE, handle);
        put(handle, stored);
        return handle;
    }

    private void put(String handle, Element object) {
        objects.put(handle, object);
        nextHandle = Math.max(nextHandle, Integer.parseInt(handle) + 1);
    }

    public Element get(String handle) {
        return objects.get(handle);
    }

    public List<Element> all() {
        return new ArrayList<Element>(objects.values());
    }

    public boolean remove(String handle) {
        return objects.remove(handle) != null;
    }

    /** A copy of the document seeded under uri, or null. */
    public Document document(String uri) {
        Document document = documents.get(uri);
        return document == null ? null : (Document) document.clone();
    }

    public boolean isKVService(String serviceName) {
        return kvServiceNames.contains(serviceName);
    }

    /** A copy of object whose mixin elements take their short names, the part after the last dot. */
    public Element render(Element object) {
        Element rendered = (Element) object.clone();
        for (Object child : rendered.getChildren()) {
            Element mixin = (Element) child;
            mixin.setName(mixin.getName().substring(mixin.getName().lastIndexOf('.') + 1));
        }
        return rendered;
    }
}
