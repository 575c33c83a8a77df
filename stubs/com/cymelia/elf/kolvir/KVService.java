/* Stand-in for the host server's KV service API: what a KV service plug-in implements. */
package com.cymelia.elf.kolvir;

import org.jdom.Document;

public interface KVService {

    enum Commands { start, changeMode, stop, checkConfig, setConfig, getConfigSchema, runCommand, diagnostics }

    Document process(Document doc) throws KVException;
}
