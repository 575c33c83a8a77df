/* Stand-in for the host server: facts about stored objects (ShadowStore). */
package com.cymelia.docushare.shadow.features.elf;

import com.google.inject.Inject;
import com.cymelia.docushare.shadow.resource.ShadowStore;

import org.jdom.Element;

public class ElfObject {

    @Inject
    private ShadowStore store;

    /** The class of the stored object, null when there is none. */
    public String getClass(String handle) {
        Element object = store.get(handle);
        return object == null ? null : object.getAttributeValue("class");
    }
}
