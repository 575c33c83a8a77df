/* Stand-in for the host server: an error of a shadow call. */
package com.cymelia.docushare.shadow.error;

public class WebUserException extends RuntimeException {

    public WebUserException(String message) {
        super(message);
    }
}
