/*
 * Stand-in for the Matomo Android SDK (org.matomo:matomo-sdk-android), which is not served on Maven
 * Central (JitPack only). Written from the app's calls only: the per-application Matomo object that
 * trackers are built against.
 */
package org.matomo.sdk;

import android.content.Context;

public class Matomo {
    private static Matomo instance;

    private Matomo() {
    }

    /**
     * The context is ignored here; the real Matomo keeps it.
     */
    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo();
        }
        return instance;
    }
}
