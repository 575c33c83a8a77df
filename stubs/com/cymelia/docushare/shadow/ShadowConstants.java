/* Stand-in for the host server: attribute names of stored objects. */
package com.cymelia.docushare.shadow;

public final class ShadowConstants {

    public static final String HANDLE = "handle";
    public static final String ENABLED = "enabled";

    private ShadowConstants() {
    }
}
