/*
 * Stand-in for the Matomo Android SDK's TrackerBuilder (org.matomo:matomo-sdk-android is not served on
 * Maven Central). Written from the app's calls only: holds the site id and builds a Tracker for it (the
 * tracking endpoint is not used: nothing is sent).
 */
package org.matomo.sdk;

public class TrackerBuilder {
    private final int siteId;

    /**
     * apiUrl is unused here; the real builder sends hits there.
     */
    public TrackerBuilder(String apiUrl, int siteId) {
        this.siteId = siteId;
    }

    public static TrackerBuilder createDefault(String apiUrl, int siteId) {
        return new TrackerBuilder(apiUrl, siteId);
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(siteId);
    }
}
