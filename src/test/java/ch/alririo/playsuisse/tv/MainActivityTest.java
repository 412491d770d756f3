/*
 * Launches MainActivity under Robolectric and checks how it starts: the root view's background,
 * the component and props that React Native logs, the player module in the React context, how
 * intent extras reach JS, and the frame rows that builds with FPS_MONITOR log. The static helpers
 * are shared: launch sets up an activity and drains the main looper, log reads one tag's messages,
 * and runDisplay is also what LaunchApp uses to run the app.
 */
package ch.alririo.playsuisse.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.reactlibrary.SRGLetterboxModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> log(String tag) {
        // Messages only, in logging order; ShadowLog keeps every log of the current test.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static MainActivity launch(Intent intent, Bundle savedInstanceState) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup takes the activity through create, start, post-create, resume and visible; the
        // overload with a bundle also hands it to onCreate and onRestoreInstanceState.
        MainActivity activity = (savedInstanceState == null ? controller.setup() : controller.setup(savedInstanceState)).get();
        // Drains the main looper so work posted during startup has run before any assert.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the main looper for the given time with a display that draws a frame every 16 ms: when it
     * is not paused, Robolectric's Choreographer runs frame callbacks without moving the clock.
     */
    static void runDisplay(Duration duration) {
        ShadowChoreographer.setPaused(true);
        // Steps of 16 ms: 4 s is exactly 250 steps, while 5 s runs 313 steps, 5008 ms, since the
        // last step may overshoot the duration by up to 15 ms.
        for (long ms = 0; ms < duration.toMillis(); ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ch.alririo.playsuisse.tv");
    }

    @Test
    public void launchStartsTheComponentOnARedRootViewWithThePlayerModule() {
        // Launching with a saved state still logs one start with null initialProps, so the bundle
        // is not passed on as props.
        Bundle savedState = new Bundle();
        savedState.putString("restored", "yes");
        MainActivity activity = launch(launcherIntent(), savedState);

        ReactRootView rootView = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFFAF001D, ((ColorDrawable) rootView.getBackground()).getColor());
        // Exactly one message under the tag, so the component is started once.
        assertEquals(List.of("Running \"PlaySuisse\" with {\"rootTag\":1,\"initialProps\":null}"), log("ReactNativeJS"));
        ReactApplication application = (ReactApplication) activity.getApplication();
        assertNotNull(application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(SRGLetterboxModule.class));
    }

    @Test
    public void everyNonNullExtraReachesTheAppAsText() {
        // A boolean, an int and a null string extra: the expected JSON shows each non-null value
        // as a string, with the slash escaped as \/, and the null one left out.
        Intent intent = launcherIntent().putExtra("deeplink", "/show/1").putExtra("autoplay", true)
                .putExtra("position", 42).putExtra("empty", (String) null);
        launch(intent, null);

        String started = log("ReactNativeJS").get(0);
        assertTrue(started, started.contains("\"deeplink\":\"\\/show\\/1\""));
        assertTrue(started, started.contains("\"autoplay\":\"true\""));
        assertTrue(started, started.contains("\"position\":\"42\""));
        // The key must not appear at all, so a null extra is dropped rather than sent as null or
        // as an empty string.
        assertTrue(started, !started.contains("empty"));
    }

    @Test
    public void fpsBuildLogsAFrameRowEachSecondAndEveryKey() {
        MainActivity activity = launch(launcherIntent(), null);
        // The key press comes after the frames, so it must be the last row.
        runDisplay(Duration.ofSeconds(4));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));

        List<String> rows = log("FPSMonitor");
        // Builds without FPS_MONITOR log nothing under the tag, not even the header or the key
        // row.
        if (!BuildConfig.FPS_MONITOR) {
            assertEquals(List.of(), rows);
            return;
        }
        assertEquals("uiFrames, jsFrames, timeInMs, totalFramesDropped, total4PlusFrameStutters, focus", rows.get(0));
        // At least four rows: the header, two or more frame rows and the key row.
        assertTrue(rows.toString(), rows.size() >= 4);
        // Rows between the header and the key row must have a UI frame count with no leading zero
        // and at least 1, zero JS frames, three more numbers and some focus text.
        for (String row : rows.subList(1, rows.size() - 1)) {
            assertTrue(row, row.matches("[1-9]\\d*,0,\\d+,\\d+,\\d+,.+"));
        }
        // 23 is KEYCODE_DPAD_CENTER and 0 is ACTION_DOWN, so a key row carries the key code, then
        // the action.
        assertTrue(rows.get(rows.size() - 1), rows.get(rows.size() - 1).startsWith("#key,23,0"));
    }
}
