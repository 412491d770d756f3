// Stand-in for React Native's ReactActivityDelegate: loads the JS app into a root view and passes
// the activity's lifecycle to the instance manager.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected Bundle getLaunchOptions() {
        return null;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }

    public ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mainComponentName != null) {
            loadApp(mainComponentName);
        }
    }

    protected void loadApp(String appKey) {
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(getReactInstanceManager(), appKey, getLaunchOptions());
        activity.setContentView(rootView);
    }

    protected void onResume() {
        getReactInstanceManager().onHostResume(activity);
    }

    protected void onPause() {
        getReactInstanceManager().onHostPause(activity);
    }

    /**
     * Unlike React Native, which first unmounts the root view, this stub only tells the instance
     * manager.
     */
    protected void onDestroy() {
        getReactInstanceManager().onHostDestroy(activity);
    }

    protected Activity getPlainActivity() {
        return activity;
    }
}
