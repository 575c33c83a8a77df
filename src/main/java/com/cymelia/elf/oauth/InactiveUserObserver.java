/*
 * Removes users from the token interpreter when a property-change request enables the Inactive
 * mixin on them. notify walks each object in the request and finds the mixin either by its full
 * name or by the prefix the request declares for it. When the mixin is enabled on an object whose
 * class is the User class, it removes that handle through the injected TokenInterpreter.
 * getXPathFilter supplies the test that decides which requests reach notify.
 */
package com.cymelia.elf.oauth;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.cymelia.docushare.shadow.ShadowConstants;
import com.cymelia.docushare.shadow.features.BeforeSetPropertiesObserver;
import com.cymelia.docushare.shadow.features.ObserverResults;
import com.cymelia.docushare.shadow.features.elf.ElfObject;
import com.cymelia.docushare.shadow.servlet.TokenInterpreter;
import com.cymelia.docushare.util.JDOMUtil;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class InactiveUserObserver implements BeforeSetPropertiesObserver {

    private final Provider<ElfObject> elfObjectProvider;

    @Inject
    private TokenInterpreter tokenInterpreter;

    private static final String USER_CLASS = "com.cymelia.xcm.elf.User";
    private static final String INACTIVE_MIXIN = "com.cymelia.xcm.elf.Inactive";
    /**
     * Reads the name attribute of the prefix declared for the Inactive namespace, so a request may
     * write the mixin under a short prefixed name instead of the full class name.
     */
    private static final String PREFIX_NAME = "/request/prefixes/prefix[. = 'com.cymelia.xcm.elf.Inactive/']/@name";

    @Inject
    public InactiveUserObserver(Provider<ElfObject> elfObjectProvider) {
        this.elfObjectProvider = elfObjectProvider;
    }

    public ObserverResults notify(Document doc) {
        
        List<Element> objects = JDOMUtil.selectElements(doc, "/request/objects/object");

        // Null when the request declares no prefix for the Inactive namespace, which the test
        // below guards against before using it as a child name.
        String prefix = JDOMUtil.ref(doc, PREFIX_NAME, null);

        ElfObject elfObject = elfObjectProvider.get();
        
        for (Element o : objects) {

            if ((prefix != null && (o.getChild(prefix) != null)) || (o.getChild(INACTIVE_MIXIN) != null)) {
                
                String handle = JDOMUtil.ref(o, "@" + ShadowConstants.HANDLE, "");

                Element inactiveMixin = o.getChild(INACTIVE_MIXIN);

                // The full mixin name wins; otherwise the outer test guarantees that prefix is
                // non-null and names an existing child.
                if (inactiveMixin == null) {
                    inactiveMixin = o.getChild(prefix);
                }

                // A missing enabled attribute counts as true; parseBoolean treats any value other
                // than a case-insensitive true as false, so "yes" gives false.
                boolean inactiveEnabled = Boolean.parseBoolean(JDOMUtil.ref(inactiveMixin, "@" + ShadowConstants.ENABLED, "true"));

                if (inactiveEnabled && USER_CLASS.equals(elfObject.getClass(handle))) {
                    tokenInterpreter.removeUserHandle(handle);
                }
            }
        }
        return new ObserverResults(ObserverResults.NotificationReturn.COMPLETED);
    }

    /**
     * Counts object children whose local name is the full mixin name or equals the declared prefix
     * name; a nonzero count lets the request through to notify.
     */
    public String getXPathFilter() {
        return "count(/request/objects/object/*[" + "local-name()='" + INACTIVE_MIXIN + "' " + "or " + "local-name()="
                + PREFIX_NAME + "]) > 0";
    }
}
