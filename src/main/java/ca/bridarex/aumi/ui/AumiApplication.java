/*
 * Runs once at process start, before any activity, setting up the analytics manager and then the
 * device manager with the application context.
 */
package ca.bridarex.aumi.ui;

import android.app.Application;

import ca.bridarex.aumi.analytics.AnalyticsManager;
import ca.bridarex.aumi.sdk.CentralDeviceManager;

public class AumiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Init analytics manager
        AnalyticsManager.getInstance().initialize(this);

        // Init device manager
        CentralDeviceManager.getInstance().initialize(this);
    }
}
