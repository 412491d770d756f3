// Stand-in for React Native's ReactContext: the app's context with its current activity, native
// modules and lifecycle listeners. No JavaScript runs here: events that modules emit to JS go to the
// emitters that the JS side (played by tests and runs) adds with addJSEventListener.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceEventManagerModule.RCTDeviceEventEmitter> jsEventListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, NativeModule> nativeModules = new ConcurrentHashMap<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter = (eventName, data) -> {
        for (DeviceEventManagerModule.RCTDeviceEventEmitter listener : jsEventListeners) {
            listener.emit(eventName, data);
        }
    };
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        currentActivity = new WeakReference<>(null);
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getClass(), module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        return moduleInterface.cast(nativeModules.get(moduleInterface));
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Any interface other than RCTDeviceEventEmitter fails the cast here, while React Native
        // returns a proxy for each JS module interface.
        return jsInterface.cast(deviceEventEmitter);
    }

    public void addJSEventListener(DeviceEventManagerModule.RCTDeviceEventEmitter listener) {
        jsEventListeners.add(listener);
    }
}
