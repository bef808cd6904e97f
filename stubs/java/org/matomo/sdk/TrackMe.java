/*
 * Stand-in for the Matomo Android SDK's TrackMe (org.matomo:matomo-sdk-android is not served on Maven
 * Central). Written from the app's calls only: one tracking hit, a map of parameter names to values.
 */
package org.matomo.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackMe {
    private final Map<String, String> params = new LinkedHashMap<>();

    public TrackMe set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return this;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
