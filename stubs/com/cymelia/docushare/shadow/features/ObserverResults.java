/* Stand-in for the host server: what an observer reports. */
package com.cymelia.docushare.shadow.features;

public class ObserverResults {

    public enum NotificationReturn { COMPLETED }

    private final NotificationReturn result;

    public ObserverResults(NotificationReturn result) {
        this.result = result;
    }
}
