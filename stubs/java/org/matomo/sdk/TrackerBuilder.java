/*
 * Stand-in for the Matomo Android SDK's TrackerBuilder (org.matomo:matomo-sdk-android is not served on
 * Maven Central). Written from the app's calls only: holds the tracking endpoint and site id and builds
 * a Tracker for them.
 */
package org.matomo.sdk;

public class TrackerBuilder {
    private final String apiUrl;
    private final int siteId;

    public TrackerBuilder(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public static TrackerBuilder createDefault(String apiUrl, int siteId) {
        return new TrackerBuilder(apiUrl, siteId);
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(matomo, apiUrl, siteId);
    }
}
