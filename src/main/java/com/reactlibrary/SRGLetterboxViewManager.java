/*
 * Exposes a letterbox player view to React Native under the name SRGLetterboxView.
 * createViewInstance builds a PlayerView with a SurfaceView for video and a SubtitleView. It
 * attaches the controller from SRGLetterboxModule and registers a PlayerListener for that view,
 * recorded in listeners. onDropViewInstance removes and unregisters that same listener, so the two
 * methods must stay paired. The listener keeps the screen awake only while playing or loading, and
 * shows or hides the rendering surface as the player binds to or unbinds from a view. The exported
 * direct event names come from the Events enum.
 */
package com.reactlibrary;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import ch.srg.dataProvider.integrationlayer.data.remote.MediaComposition;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerView;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class SRGLetterboxViewManager extends SimpleViewManager<SRGLetterboxView> {

    private static final String TAG = "LBView";
    ReactApplicationContext mCallerContext;
    /**
     * Maps each live view to its listener, so that onDropViewInstance unregisters exactly the
     * listener created for that view.
     */
    HashMap<SRGLetterboxView, PlayerListener> listeners = new HashMap<>();

    public SRGLetterboxViewManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    /**
     * Registers itself as its own aspect ratio listener, so each ratio change lays out its
     * children again at once.
     */
    public static class PlayerView extends SRGLetterboxView implements SRGMediaPlayerView.AspectRatioListener {

        public PlayerView(Context context) {
            super(context);
            setAspectRatioListener(this);
        }

        @Override
        public void setCues(List<Cue> cues) {
            // Builds a new list instead of editing the cues in place, and cues that need no change
            // are passed through as they are.
            List<Cue> newCues = new ArrayList<>();

            for (Cue cue : cues) {
                // In ExoPlayer a negative line number counts from the bottom, so -1 is the last
                // line. Such cues are moved to the fraction 0.9 of the viewport height and
                // anchored at their middle.
                boolean needsLineAdjustment = cue.lineType == Cue.LINE_TYPE_NUMBER && cue.line == -1.0F;
                if (needsLineAdjustment) {
                    Cue.Builder builder = cue.buildUpon();
                    builder.setLine(0.9F, Cue.LINE_TYPE_FRACTION);
                    builder.setLineAnchor(Cue.ANCHOR_TYPE_MIDDLE);
                    newCues.add(builder.build());
                } else {
                    newCues.add(cue);
                }
            }

            super.setCues(newCues);
        }

        @Override
        public void onAspectRatioChanged(float fittingRatio, float currentRatio, boolean justChanged) {
            Log.d(TAG, "Aspect Ratio: " + fittingRatio + ", " + currentRatio + ", " + justChanged + toString());
            this.forceLayout();
        }

        // Lays out the children immediately instead of waiting for a layout pass.
        @Override
        public void forceLayout() {
            // super.forceLayout is not called, so no layout request is queued; only this immediate
            // pass runs.
            onLayout(true, getLeft(), getTop(), getRight(), getBottom());
        }
    }

    static class PlayerListener implements SRGLetterboxController.Listener {

        SRGLetterboxView view;

        public PlayerListener(SRGLetterboxView view) {
            this.view = view;
        }

        @Override
        public void onMediaPlayerEvent(SRGLetterboxController letterboxController, SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event, String error, MediaComposition mediaComposition) {
            // Recomputed on every event, so the keep-screen-on flag set at creation is cleared
            // once the player is neither playing nor loading.
            view.setKeepScreenOn(letterboxController.isPlaying() || letterboxController.isLoading());
            // The two checks are independent, and an event of any other type leaves the surface
            // visibility unchanged.
            if (event.type == SRGMediaPlayerController.Event.Type.DID_UNBIND_FROM_PLAYER_VIEW) {
                view.getVideoRenderingView().setVisibility(View.GONE);
            }
            if (event.type == SRGMediaPlayerController.Event.Type.DID_BIND_TO_PLAYER_VIEW) {
                view.getVideoRenderingView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each constant's toString gives the JS prop name, which is used both as the event key and as
     * its registrationName.
     */
    public enum Events {
        EVENT_LOAD_START("onVideoLoadStart"),
        EVENT_LOAD("onVideoLoad"),
        EVENT_ERROR("onVideoError"),
        EVENT_PROGRESS("onVideoProgress"),
        EVENT_TIMED_METADATA("onTimedMetadata"),
        EVENT_SEEK("onVideoSeek"),
        EVENT_END("onVideoEnd"),
        EVENT_STALLED("onPlaybackStalled"),
        EVENT_RESUME("onPlaybackResume"),
        EVENT_READY_FOR_DISPLAY("onReadyForDisplay");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    @Override
    public SRGLetterboxView createViewInstance(ThemedReactContext themedReactContext) {
        // Runs on every view creation, before the controller is fetched below.
        SRGLetterboxModule.initDependencies(themedReactContext);
        PlayerView view = new PlayerView(themedReactContext);
        final SurfaceView surfaceView = new SurfaceView(themedReactContext);
        view.setVideoRenderingView(surfaceView);
        SRGLetterboxController controller = SRGLetterboxModule.getController();
        view.setLetterboxController(controller);
        // Set to true at once; the listener then updates it on each player event.
        view.setKeepScreenOn(true);
        PlayerListener playerListener = new PlayerListener(view);
        listeners.put(view, playerListener);
        controller.registerListener(playerListener);
        SubtitleView subtitles = new SubtitleView(themedReactContext);
        view.addView(subtitles);
        return view;
    }

    @Override
    public void onDropViewInstance(SRGLetterboxView view) {
        super.onDropViewInstance(view);
        // remove returns the listener registered in createViewInstance and drops the map's
        // reference to the discarded view.
        PlayerListener playerListener = listeners.remove(view);
        SRGLetterboxController controller = SRGLetterboxModule.getController();
        controller.unregisterListener(playerListener);
    }

    @Override
    public String getName() {
        return "SRGLetterboxView";
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        // For example, EVENT_LOAD adds the entry onVideoLoad mapped to {registrationName:
        // onVideoLoad}.
        for (Events event : Events.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

}
