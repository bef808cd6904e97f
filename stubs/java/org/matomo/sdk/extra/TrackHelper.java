/*
 * Stand-in for the Matomo Android SDK's TrackHelper (org.matomo:matomo-sdk-android is not served on
 * Maven Central). Written from the app's calls only: fluent builders for event and screen hits that
 * hand the built TrackMe to a Tracker in with(tracker).
 */
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;

public class TrackHelper {
    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public static class EventBuilder {
        private final TrackMe trackMe = new TrackMe();

        EventBuilder(String category, String action) {
            // The real helper sets the tracking API's keys e_c and e_a here (and e_n and e_v
            // below), so these event keys differ; url and action_name match the API.
            trackMe.set("event_category", category).set("event_action", action);
        }

        public EventBuilder name(String name) {
            trackMe.set("event_name", name);
            return this;
        }

        public EventBuilder value(Float value) {
            trackMe.set("event_value", value == null ? null : String.valueOf(value));
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(trackMe);
        }
    }

    public static class Screen {
        private final TrackMe trackMe = new TrackMe();

        Screen(String path) {
            trackMe.set("url", path);
        }

        public Screen title(String title) {
            trackMe.set("action_name", title);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(trackMe);
        }
    }
}
