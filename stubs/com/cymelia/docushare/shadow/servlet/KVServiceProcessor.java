/* Stand-in for the host server: the KV services it holds by name, and the runCommand call to one of them. */
package com.cymelia.docushare.shadow.servlet;

import com.google.inject.Singleton;
import com.cymelia.elf.kolvir.KVService;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

@Singleton
public class KVServiceProcessor {

    private final Map<String, KVService> services = new HashMap<String, KVService>();

    public void register(String serviceName, KVService service) {
        services.put(serviceName, service);
    }

    /** Sends <service><runCommand><command>request</command></runCommand></service> to the service. */
    public Document runCommand(String serviceName, Document request) {
        Element command = new Element("command").addContent((Element) request.getRootElement().clone());
        Element service = new Element("service").addContent(new Element("runCommand").addContent(command));
        return services.get(serviceName).process(new Document(service));
    }
}
