/* Stand-in for the host server: makes token strings; a plug-in implements it. */
package com.cymelia.docushare.shadow.servlet;

public interface TokenStringGenerator {

    String generateToken(int length);
}
