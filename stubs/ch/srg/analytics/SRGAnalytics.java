// Stand-in for the page analytics (SRGAnalytics). It sends nothing anywhere: every page view, and
// the application's foreground and background, is written to the log under the tag "SRGAnalytics".
package ch.srg.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import ch.srg.analytics.tagcommander.TagCommanderConfig;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

public class SRGAnalytics implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "SRGAnalytics";

    private final Application application;
    private final AnalyticsConfig analyticsConfig;
    private final TagCommanderConfig tagCommanderConfig;
    private final Supplier<String> userIdSupplier;
    private final boolean debug;

    public SRGAnalytics(Application application, AnalyticsConfig analyticsConfig, TagCommanderConfig tagCommanderConfig, Supplier<String> userIdSupplier, boolean debug) {
        this.application = application;
        this.analyticsConfig = analyticsConfig;
        this.tagCommanderConfig = tagCommanderConfig;
        this.userIdSupplier = userIdSupplier;
        this.debug = debug;
    }

    public void registerApplicationAndPlayerEvents(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregisterApplicationAndPlayerEvents(Application application) {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    public void trackPageView(String title, String type, Map<String, String> labels, String[] levels) {
        Log.i(TAG, "page view " + analyticsConfig + " " + tagCommanderConfig + " title=" + title + " type=" + type
                + " labels=" + labels + " levels=" + Arrays.toString(levels) + " user=" + userIdSupplier.get());
    }

    /**
     * An id made once per installation and kept in the app's preferences.
     */
    public String getTagCommanderUniqueId() {
        SharedPreferences preferences = application.getSharedPreferences(TAG, Application.MODE_PRIVATE);
        String id = preferences.getString("uniqueId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("uniqueId", id).apply();
        }
        return id;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, "application foreground " + analyticsConfig);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(TAG, "application background " + analyticsConfig);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
