/*
 * Holds one process-wide manager that relays picture-in-picture state to JavaScript and switches
 * automatic entry into picture-in-picture on or off. initialize must be called with a ReactContext
 * before enableAutomaticPipMode or pipModeChanged, since both use that stored context.
 * pipModeChanged pauses the letterbox controller when the user flag is set, then emits a
 * pictureInPictureChanged event carrying an active boolean.
 */
package com.reactlibrary;

import android.app.PictureInPictureParams;
import android.os.Build;
import android.util.Log;

import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class PictureInPictureManager {
    public static final String TAG = "PIP";
    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile PictureInPictureManager INSTANCE = null;


    private ReactContext context = null;

    private PictureInPictureManager() {
    }

    public void initialize(ReactContext context) {
        this.context = context;
    }

    private void sendEvent(Object event) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("pictureInPictureChanged", event);
    }

    public void enableAutomaticPipMode(boolean enabled) {
        // Auto-enter params exist only from Android 12 (API 31, S), so on older versions this
        // method does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            builder.setAutoEnterEnabled(enabled);
            try {
                context.getCurrentActivity().setPictureInPictureParams(builder.build());
            } catch (Exception e) {
                // Any failure while applying the params is logged rather than thrown to the
                // caller.
                Log.e(TAG, "Error setting auto pip mode: ", e);
            }
        }
    }

    public void pipModeChanged(boolean active, boolean user) {
        // The user flag only decides whether playback is paused; the event is emitted in both
        // cases.
        if (user) {
            SRGLetterboxController controller = SRGLetterboxModule.getController();
            controller.pause();
        }

        WritableMap event = new WritableNativeMap();
        event.putBoolean("active", active);
        sendEvent(event);
    }

    public static PictureInPictureManager getInstance() {
        // The outer check skips locking once the instance exists, and the inner check stops two
        // threads that both saw null from each creating one.
        if (INSTANCE == null) {
            synchronized (PictureInPictureManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PictureInPictureManager();
                }
            }
        }
        return INSTANCE;
    }
}
