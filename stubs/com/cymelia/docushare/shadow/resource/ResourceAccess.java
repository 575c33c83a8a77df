/* Stand-in for the host server: deletes objects of its store (ShadowStore). */
package com.cymelia.docushare.shadow.resource;

import com.google.inject.Inject;
import com.cymelia.docushare.pipeline.restlet.Stuple;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.data.Status;

public class ResourceAccess {

    private static final Pattern OBJECT = Pattern.compile("/object/(\\d+)/falcon");

    @Inject
    private ShadowStore store;

    /** Removes object N of /object/N/falcon: SUCCESS_OK, or CLIENT_ERROR_NOT_FOUND when there is none. */
    public Stuple deleteStuple(String uri) {
        Matcher object = OBJECT.matcher(uri);
        boolean removed = object.matches() && store.remove(object.group(1));
        return new Stuple(removed ? Status.SUCCESS_OK : Status.CLIENT_ERROR_NOT_FOUND);
    }
}
