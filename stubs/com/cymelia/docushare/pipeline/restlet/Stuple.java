/* Stand-in for the host server: the outcome of a resource call. */
package com.cymelia.docushare.pipeline.restlet;

import org.restlet.data.Status;

public class Stuple {

    public Status status;

    public Stuple(Status status) {
        this.status = status;
    }
}
