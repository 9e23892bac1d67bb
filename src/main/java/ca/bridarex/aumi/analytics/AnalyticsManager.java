package ca.bridarex.aumi.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in: the analytics service is not part of this build, so each page view is written to the
 * log (tag "AnalyticsManager", "Page: <name>") instead of being sent anywhere.
 */
public class AnalyticsManager {

    //** Static Methods

    private static AnalyticsManager mInstance = new AnalyticsManager();
    public static AnalyticsManager getInstance() {
        return mInstance;
    }

    //** Constructor

    private AnalyticsManager() {

    }

    public void initialize(Context context) {
        Log.i("AnalyticsManager", "Initialize");
    }

    //**

    public void trackPage(String page) {
        Log.i("AnalyticsManager", "Page: " + page);
    }
}
