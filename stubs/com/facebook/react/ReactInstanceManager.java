// Stand-in for React Native's ReactInstanceManager. No JavaScript engine runs here: creating the
// context makes the packages' native modules and view managers and initializes the modules, posted
// to the main looper as React Native does it in the background; host lifecycle reaches the context.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private final List<ViewManager> viewManagers = new ArrayList<>();
    private ReactApplicationContext currentReactContext;
    private boolean contextCreationStarted;
    private Activity currentActivity;
    private boolean resumed;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public void createReactContextInBackground() {
        // A second call is silently ignored here, where React Native fails an assertion.
        if (!contextCreationStarted) {
            contextCreationStarted = true;
            new Handler(Looper.getMainLooper()).post(this::setupReactContext);
        }
    }

    private void setupReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(context));
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        for (NativeModule module : modules) {
            context.addNativeModule(module);
            module.initialize();
        }
        currentReactContext = context;
        if (resumed) {
            context.onHostResume(currentActivity);
        }
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /**
     * The argument is ignored, and the list stays empty until the posted setup has run; React
     * Native builds the managers on first request.
     */
    public List<ViewManager> getOrCreateViewManagers(ReactApplicationContext reactContext) {
        return viewManagers;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        resumed = true;
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        resumed = false;
        if (currentReactContext != null) {
            currentReactContext.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
            if (currentReactContext != null) {
                currentReactContext.onHostDestroy();
            }
        }
    }
}
