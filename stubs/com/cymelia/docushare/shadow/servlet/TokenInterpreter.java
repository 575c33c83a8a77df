/* Stand-in for the host server: how the host learns who a bearer token stands for; a plug-in implements it. */
package com.cymelia.docushare.shadow.servlet;

public interface TokenInterpreter {

    String getUserHandle(String token);

    String getClientName(String token);

    String getUserName(String token);

    void removeUserHandle(String handle);
}
