/*
 * Runs the OAuth key-value service's lifecycle commands from XML requests. process dispatches on
 * the name of the first element under /service. start and setConfig load the OAuthConfig element
 * into the shared OAuthServiceConfig, while start, stop and changeMode toggle the running flag
 * according to mode. The token stored by start is later passed to OAuthProcessorFactory when
 * runCommand delegates a request to an OAuthProcessor. Replies are service documents wrapping a
 * command element with a status and, on failure, a problem.
 */
package com.cymelia.elf.oauth;

import com.google.inject.Inject;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.elf.kolvir.KVException;
import com.cymelia.elf.kolvir.KVService;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class KVServiceImpl implements KVService {

    @Inject
    private OAuthServiceConfig oauthServiceConfig;

    @Inject
    private OAuthProcessorFactory oauthProcessorFactory;

    private static Logger cat = Logger.getLogger(KVServiceImpl.class.getName());

    /**
     * Set by start and handed to every OAuthProcessor that runCommand creates; it stays null until
     * start runs.
     */
    private String token;
    private String mode = "readWrite";
    public static final String OAUTH_SERVICE = KVServiceImpl.class.getName();

    /**
     * Gates runCommand, together with the install mode.
     */
    private boolean running = false;

    public Document process(Document doc) throws KVException {

        Element commandElement = JDOMUtil.selectElement(doc, "/service/*");
        String command = commandElement == null ? null : commandElement.getName();

        if (command == null)
            return getFailureDocument("noCommand", "No command given");

        // Commands.valueOf throws IllegalArgumentException for an element name that is not a
        // Commands constant.
        switch (KVService.Commands.valueOf(command)) {
        case start:
            // Mode and token default to readWrite and an empty string when the start element omits
            // them.
            mode = JDOMUtil.ref(doc, "/service/start/@mode", "readWrite");
            token = JDOMUtil.ref(doc, "/service/start/token", "");
            setConfig(doc, "/service/start/config/OAuthConfig");
            start();
            cat.info("KVServiceImpl: Start OAuth KvService");
            return getSuccessDocument(command);
        case changeMode:
            String newMode = JDOMUtil.ref(doc, "/service/changeMode/@mode", "readWrite");
            if (newMode != mode) {
                // Any change while the current mode is shrinkWrap also restarts, whatever the new
                // mode; a new mode outside the three named here leaves mode unchanged.
                if ("readWrite".equals(newMode) || "shrinkWrap".equals(mode)) {
                    mode = newMode;
                    start();
                } else if ("readOnly".equals(newMode)) {
                    // stop runs before mode changes because stop only clears running while mode is
                    // still readWrite or shrinkWrap.
                    stop();
                    mode = newMode;
                } else if ("modifySchema".equals(newMode)) {
                    stop();
                    mode = newMode;
                }
            }
            return getSuccessDocument(command);
        case stop:
            if (stop()) {
                return getSuccessDocument(command);
            } else {
                getFailureDocument(command, "Falcon is currently syncing with LDAP Servers");
            }
            break;
        case checkConfig:
            String checkFailure = checkConfig(JDOMUtil.selectElement(doc, "/service/checkConfig/config"));
            return checkFailure == null ? getSuccessDocument(command) : getFailureDocument(command, checkFailure);
        case setConfig:
            if (stop()) {
                setConfig(doc, "/service/setConfig/config/OAuthConfig");
                start();
                cat.info("KVServiceImpl: setConfig KvService");
                return getSuccessDocument(command);
            } else {
                getFailureDocument(command, "Falcon is currently syncing with LDAP Servers");
            }
            break;
        case getConfigSchema:
            Element eService = new Element("service");
            Element eCmd = new Element("getConfigSchema");
            eCmd.addContent(new Element("status").addContent("true"));
            Element eSchema = new Element("schema");
            eSchema.setAttribute("type", "rnc");
            eSchema.setAttribute("src", "shadow:/asset/elfbase.oauth/rnc/KVServiceOAuthConfig.rnc");
            eCmd.addContent(eSchema);
            eService.addContent(eCmd);
            return new Document(eService);
        case runCommand:
            // In install mode, commands run even when the service was never started.
            if (running || mode.equals("install"))
                return runCommand(JDOMUtil.selectElement(doc, "/service/runCommand/command"));
            else
                throw new KVException(1038, "OAuth service is not running");
        case diagnostics:
            return new Document();
        default:
            break;
        }
        return null;
    }

    private Document runCommand(Element command) {
        Element eRequest = JDOMUtil.selectElement(command, "request");

        OAuthProcessor oWorker = oauthProcessorFactory.create(token);
        // The request is cloned because a JDOM element still attached to one document cannot be
        // added to another.
        return oWorker.runCommand(new Document((Element) eRequest.clone()));
    }

    private String checkConfig(Element config) {
        return null;
    }

    private void start() {

        if(!running) {
            running = true;
        }
    }

    private void setConfig(Document doc, final String xpath) {
        cat.debug("OAUTH setConfig:" + JDOMUtil.jdomToString(doc));
        // Only the first match is used; with no match, get(0) throws IndexOutOfBoundsException.
        Element e = JDOMUtil.selectElements(doc, xpath).get(0);
        Element config = (Element) e.clone();
        oauthServiceConfig.setConfig(new Document(config));
    }

    private boolean stop() {

        // In other modes running is left as it is, and true is still returned.
        if (("readWrite").equals(mode) || "shrinkWrap".equals(mode)) {
            if(running) {
                running = false;
            }
        }

        return true;
    }

    private Document getSuccessDocument(String command) {
        Element service = new Element("service")
                .addContent(new Element(command).addContent(new Element("status").addContent("true")));
        return new Document(service);
    }

    private Document getFailureDocument(String command, String reason) {
        Element service = new Element("service");
        Element status = new Element("status").addContent("false");
        Element com = new Element(command).addContent(status);
        service.addContent(com);
        if (reason != null)
            com.addContent(new Element("problem").addContent(reason));
        return new Document(service);
    }
}
