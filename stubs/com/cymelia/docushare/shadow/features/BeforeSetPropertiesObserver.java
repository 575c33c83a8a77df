/* Stand-in for the host server: told of a set-properties request before it is applied, when its XPath filter holds. */
package com.cymelia.docushare.shadow.features;

import org.jdom.Document;

public interface BeforeSetPropertiesObserver {

    ObserverResults notify(Document doc);

    String getXPathFilter();
}
