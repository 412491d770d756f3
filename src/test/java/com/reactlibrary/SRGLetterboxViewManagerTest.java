/*
 * Checks SRGLetterboxViewManager against a JsSide app. A PlayerView made as React Native makes one
 * follows the module's player: it shows the video, keeps the screen on by playback state and lays
 * the video out by zoom mode until it is dropped. It also checks how subtitle cues are placed and
 * which direct events are exported.
 */
package com.reactlibrary;

import static com.reactlibrary.JsSide.idle;
import static com.reactlibrary.JsSide.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SRGLetterboxViewManagerTest {
    private final JsSide js = new JsSide();
    /**
     * Taken from the running instance manager, so this is the same view manager React Native uses
     * with the module.
     */
    private final SRGLetterboxViewManager manager = (SRGLetterboxViewManager) js.instanceManager.getOrCreateViewManagers(null).get(0);

    private static Rect bounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private SRGLetterboxViewManager.PlayerView createView() {
        // Called directly, without the UI manager, on a ThemedReactContext over the app's context
        // and the launched activity.
        return (SRGLetterboxViewManager.PlayerView) manager.createViewInstance(
                new ThemedReactContext((ReactApplicationContext) js.context, js.activityController.get()));
    }

    @Test
    public void theViewShowsThePlayerKeepsTheScreenOnWhilePlayingAndIsLaidOutByScaleMode() throws Exception {
        SRGLetterboxViewManager.PlayerView view = createView();
        assertTrue(view.getChildAt(0) instanceof SurfaceView);
        assertTrue(view.getChildAt(1) instanceof SubtitleView);
        // The screen is kept on from creation, before any playback.
        assertTrue(view.getKeepScreenOn());
        // A 4:3 area of 1600x1200; the bounds below follow from it and the 16:9 variant.
        view.layout(0, 0, 1600, 1200);

        js.module.playMediaComposition(media("urn:media:1", 60000, null));
        idle();
        View rendering = view.getVideoRenderingView();
        assertEquals(View.VISIBLE, rendering.getVisibility());
        assertTrue(view.getKeepScreenOn());
        // Fit: 16:9 at the full 1600 width is 900 high, centered with 150 above and below.
        assertEquals(new Rect(0, 150, 1600, 1050), bounds(rendering));
        js.module.setVideoZoomToFill(true);
        // Fill: the full 1200 height needs 1200*16/9, about 2133 wide, centered over 1600 with 266
        // past each side: -266 to 1867.
        assertEquals(new Rect(-266, 0, 1867, 1200), bounds(rendering));
        js.module.setVideoZoomToFill(false);
        assertEquals(new Rect(0, 150, 1600, 1050), bounds(rendering));

        js.module.pause();
        // Pausing lets the screen turn off; reset hides the rendering view.
        assertFalse(view.getKeepScreenOn());
        js.module.reset();
        assertEquals(View.GONE, rendering.getVisibility());

        // Once dropped, the view stops following the player, so a new play leaves the screen-on
        // flag off.
        manager.onDropViewInstance(view);
        js.module.playMediaComposition(media("urn:media:1", 60000, null));
        idle();
        assertFalse(view.getKeepScreenOn());
        js.module.reset();
    }

    @Test
    public void cuesOnTheLastLineMoveTo90Percent() {
        SRGLetterboxViewManager.PlayerView view = createView();
        // Line -1 as a line number is the last line; the view moves such a cue to 0.9 as a
        // fraction, anchored at its middle, and passes other cues through unchanged.
        Cue lastLine = new Cue.Builder().setText("last").setLine(-1f, Cue.LINE_TYPE_NUMBER).build();
        Cue top = new Cue.Builder().setText("top").setLine(0.1f, Cue.LINE_TYPE_FRACTION).build();
        view.setCues(List.of(lastLine, top));

        // The SubtitleView's private cues field, the list it was handed.
        List<Cue> shown = ReflectionHelpers.getField(view.getChildAt(1), "cues");
        assertEquals(0.9f, shown.get(0).line, 0f);
        assertEquals(Cue.LINE_TYPE_FRACTION, shown.get(0).lineType);
        assertEquals(Cue.ANCHOR_TYPE_MIDDLE, shown.get(0).lineAnchor);
        assertEquals("last", shown.get(0).text.toString());
        assertEquals(top, shown.get(1));
        manager.onDropViewInstance(view);
    }

    @Test
    public void theTenDirectEventsAreExportedUnderTheirNames() {
        Map<?, ?> events = manager.getExportedCustomDirectEventTypeConstants();
        // Ten direct events, each registered under the same name as its key.
        assertEquals(10, events.size());
        assertEquals(Map.of("registrationName", "onVideoLoad"), events.get("onVideoLoad"));
        assertEquals(Map.of("registrationName", "onReadyForDisplay"), events.get("onReadyForDisplay"));
        assertEquals("SRGLetterboxView", manager.getName());
    }
}
