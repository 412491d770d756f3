// Stand-in for the player library's SRGLetterboxController: resolves a URN through the data
// provider, connects an SRGMediaPlayerController for it, binds that to the letterbox view and
// passes the player's events to its listeners.
package ch.srg.srgmediaplayer.fragment;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import ch.srg.dataProvider.integrationlayer.data.remote.MediaComposition;
import ch.srg.dataProvider.integrationlayer.data.remote.Resource;
import ch.srg.mediaplayer.AudioTrack;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerException;
import ch.srg.mediaplayer.SubtitleTrack;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;
import ch.srg.srgmediaplayer.fragment.utils.SRGMediaPlayerDataProvider;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SRGLetterboxController implements SRGMediaPlayerController.Listener {
    private static final String TAG = "SRGLetterboxController";

    public interface Listener {
        void onMediaPlayerEvent(SRGLetterboxController letterboxController, SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event, String urn, MediaComposition mediaComposition);

        default void onMediaPlayerConnected(SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController) {
        }

        default void onMediaPlayerDisconnected(SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController) {
        }

        default void onLoadingStateChanged(SRGLetterboxController controller) {
        }
    }

    private final Context context;
    private final SRGLetterboxDependencies dependencies;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private SRGMediaPlayerController mediaPlayerController;
    private SRGLetterboxView letterboxView;
    private String urn;
    private MediaComposition mediaComposition;
    private Throwable fatalError;
    private SRGMediaPlayerController.State stateWithoutPlayer = SRGMediaPlayerController.State.IDLE;
    private boolean loading;
    private boolean analyticsEnabled;

    public SRGLetterboxController(Context context, SRGLetterboxDependencies dependencies) {
        this.context = context;
        this.dependencies = dependencies;
    }

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    void setLetterboxView(SRGLetterboxView letterboxView) {
        this.letterboxView = letterboxView;
        if (mediaPlayerController != null) {
            mediaPlayerController.bindToMediaPlayerView(letterboxView);
        }
    }

    public void play(String urn, Long startPositionMs) {
        load(urn, startPositionMs, true);
    }

    public void prepare(String urn, Long startPositionMs) {
        load(urn, startPositionMs, false);
    }

    private void load(String urn, Long startPositionMs, boolean playWhenReady) {
        release();
        this.urn = urn;
        fatalError = null;
        stateWithoutPlayer = SRGMediaPlayerController.State.IDLE;
        dependencies.getOfflineDataProvider().getPlayableMedia(urn, 0, false, new SRGMediaPlayerDataProvider.GetPlayableMediaCallback() {
            @Override
            public void onMediaLoaded(Uri uri, MediaComposition mediaComposition, Resource resource, Object segment, int streamType) {
                SRGLetterboxController.this.mediaComposition = mediaComposition;
                mediaPlayerController = new SRGMediaPlayerController(context, SRGLetterboxController.this);
                for (Listener listener : listeners) {
                    listener.onMediaPlayerConnected(SRGLetterboxController.this, mediaPlayerController);
                }
                if (letterboxView != null) {
                    mediaPlayerController.bindToMediaPlayerView(letterboxView);
                }
                mediaPlayerController.prepare(uri, startPositionMs, playWhenReady, mediaComposition.getMainChapter().getDuration());
            }

            @Override
            public void onMediaLoadFailed(String identifier, MediaComposition mediaComposition, SRGMediaPlayerException exception) {
                SRGLetterboxController.this.mediaComposition = mediaComposition;
                onMediaPlayerEvent(null, new SRGMediaPlayerController.Event(SRGMediaPlayerController.Event.Type.FATAL_ERROR, exception));
            }
        });
    }

    @Override
    public void onMediaPlayerEvent(SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event) {
        if (event.type == SRGMediaPlayerController.Event.Type.FATAL_ERROR) {
            fatalError = event.exception;
        }
        if (dependencies.isDebugMode()) {
            Log.d(TAG, "Player event " + event.type + " for " + urn + ", state " + getPlayerState());
        }
        for (Listener listener : listeners) {
            listener.onMediaPlayerEvent(this, mediaPlayerController, event, urn, mediaComposition);
        }
        if (loading != isLoading()) {
            loading = !loading;
            for (Listener listener : listeners) {
                listener.onLoadingStateChanged(this);
            }
        }
    }

    public void release() {
        SRGMediaPlayerController releasedController = mediaPlayerController;
        if (releasedController != null) {
            releasedController.release();
            mediaPlayerController = null;
            stateWithoutPlayer = SRGMediaPlayerController.State.RELEASED;
            for (Listener listener : listeners) {
                listener.onMediaPlayerDisconnected(this, releasedController);
            }
        }
    }

    public void play() {
        if (mediaPlayerController != null) {
            mediaPlayerController.play();
        }
    }

    public void pause() {
        if (mediaPlayerController != null) {
            mediaPlayerController.pause();
        }
    }

    public void stopMedia() {
        if (mediaPlayerController != null) {
            mediaPlayerController.stop();
        }
    }

    public void seekTo(long positionMs) {
        if (mediaPlayerController != null) {
            mediaPlayerController.seekTo(positionMs);
        }
    }

    public void setMute(boolean mute) {
        if (mediaPlayerController != null) {
            mediaPlayerController.setMute(mute);
        }
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        // Only stored: nothing in this stub reads the flag, whereas the library's controller uses
        // it to turn its analytics tracking on or off.
        this.analyticsEnabled = analyticsEnabled;
    }

    public SRGMediaPlayerController getMediaPlayerController() {
        return mediaPlayerController;
    }

    public MediaComposition getMediaComposition() {
        return mediaComposition;
    }

    public SRGMediaPlayerController.State getPlayerState() {
        return mediaPlayerController != null ? mediaPlayerController.getPlayerState() : stateWithoutPlayer;
    }

    public boolean isPlaying() {
        return mediaPlayerController != null && mediaPlayerController.isPlaying();
    }

    public boolean isLoading() {
        SRGMediaPlayerController.State state = getPlayerState();
        return state == SRGMediaPlayerController.State.PREPARING || state == SRGMediaPlayerController.State.BUFFERING;
    }

    /**
     * The position in ms, or null without a player.
     */
    public Long getMediaPosition() {
        return mediaPlayerController != null ? mediaPlayerController.getPosition() : null;
    }

    /**
     * The duration in ms, or -1 when it is not known.
     */
    public Long getMediaDuration() {
        return mediaPlayerController != null ? mediaPlayerController.getDuration() : -1L;
    }

    public int getBufferPercentage() {
        return mediaPlayerController != null ? mediaPlayerController.getBufferPercentage() : 0;
    }

    public Throwable getFatalError() {
        return fatalError;
    }

    /**
     * The text to show for the fatal error, with the error itself; null without one.
     */
    public Pair<String, Throwable> getLocalizedErrorException() {
        // Always the same English text for any error, unlike the library, which returns a
        // localized message.
        return fatalError != null ? Pair.create("This content cannot be played.", fatalError) : null;
    }

    public List<AudioTrack> getAudioTrackList() {
        return mediaPlayerController != null ? mediaPlayerController.getAudioTrackList() : Collections.emptyList();
    }

    public List<SubtitleTrack> getSubtitleTrackList() {
        return mediaPlayerController != null ? mediaPlayerController.getSubtitleTrackList() : Collections.emptyList();
    }

    public AudioTrack getCurrentAudioTrack() {
        return mediaPlayerController != null ? mediaPlayerController.getAudioTrack() : null;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        if (mediaPlayerController != null) {
            mediaPlayerController.setAudioTrack(audioTrack);
        }
    }

    public SubtitleTrack getSubtitleTrack() {
        return mediaPlayerController != null ? mediaPlayerController.getSubtitleTrack() : null;
    }

    public void setSubtitleTrack(SubtitleTrack subtitleTrack) {
        if (mediaPlayerController != null) {
            mediaPlayerController.setSubtitleTrack(subtitleTrack);
        }
    }
}
