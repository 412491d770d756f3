// Stand-in for React Native's FpsDebugFrameCallback: counts the UI frames that Choreographer draws,
// the frames expected at the display's refresh rate, and the stutters of four or more frames. JS
// frames are frames in which JavaScript updated the UI, which never happens here.
package com.facebook.react.modules.debug;

import android.hardware.display.DisplayManager;
import android.view.Choreographer;
import android.view.Display;

import com.facebook.react.bridge.ReactContext;

public class FpsDebugFrameCallback implements Choreographer.FrameCallback {
    private final double frameIntervalMs;
    private boolean running;
    private long firstFrameTimeNanos = -1;
    private long lastFrameTimeNanos = -1;
    private int numFrames;
    private int fourPlusFrameStutters;

    public FpsDebugFrameCallback(ReactContext reactContext) {
        Display display = ((DisplayManager) reactContext.getSystemService(ReactContext.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        frameIntervalMs = 1000.0 / display.getRefreshRate();
    }

    public void start() {
        running = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }
        if (firstFrameTimeNanos < 0) {
            firstFrameTimeNanos = frameTimeNanos;
        } else if ((frameTimeNanos - lastFrameTimeNanos) / 1e6 >= 4 * frameIntervalMs) {
            fourPlusFrameStutters++;
        }
        lastFrameTimeNanos = frameTimeNanos;
        numFrames++;
        Choreographer.getInstance().postFrameCallback(this);
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getNumJSFrames() {
        return 0;
    }

    public int getExpectedNumFrames() {
        return numFrames == 0 ? 0 : (int) Math.round(getTotalTimeMS() / frameIntervalMs) + 1;
    }

    public int get4PlusFrameStutters() {
        return fourPlusFrameStutters;
    }

    public int getTotalTimeMS() {
        return numFrames == 0 ? 0 : (int) ((lastFrameTimeNanos - firstFrameTimeNanos) / 1000000);
    }
}
