/* Stand-in for the host server: an error of a shadow call. */
package com.cymelia.docushare.shadow.error;

public class WebSystemException extends RuntimeException {

    public WebSystemException(String message) {
        super(message);
    }
}
