// Stand-in for the player library's SRGMediaPlayerController. It holds a real ExoPlayer (its volume
// is the player's volume) but does the playback itself: preparing reads the audio and subtitle
// renditions and the video size from the HLS multivariant playlist with ExoPlayer's parser, and the
// position moves with the clock while playing until the media completes at its duration.
package ch.srg.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.text.CueGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SRGMediaPlayerController {
    public enum State {
        /**
         * BUFFERING is never set in this stub, whereas the library's controller enters it while
         * ExoPlayer buffers.
         */
        IDLE, PREPARING, BUFFERING, READY, RELEASED
    }

    public static class Event {
        public enum Type {
            MEDIA_READY_TO_PLAY, PLAYING_STATE_CHANGE, FATAL_ERROR, TRANSIENT_ERROR, MEDIA_COMPLETED,
            DID_BIND_TO_PLAYER_VIEW, DID_UNBIND_FROM_PLAYER_VIEW
        }

        public final Type type;
        public final SRGMediaPlayerException exception;

        public Event(Type type, SRGMediaPlayerException exception) {
            this.type = type;
            this.exception = exception;
        }
    }

    public interface Listener {
        void onMediaPlayerEvent(SRGMediaPlayerController mediaPlayerController, Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private final ExoPlayer exoPlayer;
    private final Listener listener;
    private SRGMediaPlayerView mediaPlayerView;
    private State state = State.IDLE;
    private boolean playing;
    private Uri uri;
    private long duration = -1;
    // The position at positionTime (elapsed realtime); it moves on from there while playing.
    private long position;
    private long positionTime;
    private float videoAspectRatio;
    private List<AudioTrack> audioTrackList = Collections.emptyList();
    private List<SubtitleTrack> subtitleTrackList = Collections.emptyList();
    private AudioTrack audioTrack;
    private SubtitleTrack subtitleTrack;

    public SRGMediaPlayerController(Context context, Listener listener) {
        this.listener = listener;
        // This ExoPlayer is built, released and given the volume, but it is never handed a media
        // item, so it plays nothing; the library's controller plays the stream through ExoPlayer.
        exoPlayer = new ExoPlayer.Builder(context).build();
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onCues(CueGroup cueGroup) {
                if (mediaPlayerView != null) {
                    mediaPlayerView.setCues(cueGroup.cues);
                }
            }
        });
    }

    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    public SRGMediaPlayerView getMediaPlayerView() {
        return mediaPlayerView;
    }

    private void send(Event.Type type, SRGMediaPlayerException exception) {
        listener.onMediaPlayerEvent(this, new Event(type, exception));
    }

    private void setState(State state, boolean playing) {
        position = getPosition();
        positionTime = SystemClock.elapsedRealtime();
        handler.removeCallbacks(completion);
        this.state = state;
        this.playing = playing;
        if (playing && duration > 0) {
            handler.postDelayed(completion, Math.max(0, duration - position));
        }
        send(Event.Type.PLAYING_STATE_CHANGE, null);
    }

    public void prepare(Uri uri, Long startPositionMs, boolean playWhenReady, long duration) {
        this.uri = uri;
        this.duration = duration;
        position = startPositionMs != null ? startPositionMs : 0;
        setState(State.PREPARING, false);
        handler.post(() -> {
            if (state != State.PREPARING) {
                return;
            }
            // Unlike the library, which loads the stream in ExoPlayer, this stub only downloads
            // and parses the playlist; no segment is fetched or decoded.
            try (InputStream inputStream = new URL(uri.toString()).openStream()) {
                readPlaylist(new HlsPlaylistParser().parse(uri, inputStream));
            } catch (IOException e) {
                setState(State.IDLE, false);
                send(Event.Type.FATAL_ERROR, new SRGMediaPlayerException("Cannot read " + uri, e, SRGMediaPlayerException.Reason.DATASOURCE));
                return;
            }
            setState(State.READY, false);
            send(Event.Type.MEDIA_READY_TO_PLAY, null);
            if (playWhenReady) {
                setState(State.READY, true);
            }
        });
    }

    private void readPlaylist(HlsPlaylist playlist) {
        if (!(playlist instanceof HlsMultivariantPlaylist)) {
            return;
        }
        HlsMultivariantPlaylist multivariant = (HlsMultivariantPlaylist) playlist;
        List<AudioTrack> audios = new ArrayList<>();
        for (HlsMultivariantPlaylist.Rendition rendition : multivariant.audios) {
            Format format = rendition.format;
            audios.add(new AudioTrack(format.id, format.label, format.language));
            if (audioTrack == null || (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) {
                audioTrack = audios.get(audios.size() - 1);
            }
        }
        List<SubtitleTrack> subtitles = new ArrayList<>();
        for (HlsMultivariantPlaylist.Rendition rendition : multivariant.subtitles) {
            Format format = rendition.format;
            subtitles.add(new SubtitleTrack(format.id, format.label, format.language, (format.selectionFlags & C.SELECTION_FLAG_FORCED) != 0));
        }
        audioTrackList = audios;
        subtitleTrackList = subtitles;
        for (HlsMultivariantPlaylist.Variant variant : multivariant.variants) {
            if (variant.format.width > 0 && variant.format.height > 0) {
                videoAspectRatio = variant.format.width * variant.format.pixelWidthHeightRatio / variant.format.height;
                break;
            }
        }
        if (mediaPlayerView != null) {
            mediaPlayerView.setVideoAspectRatio(videoAspectRatio);
        }
    }

    private void complete() {
        playing = false;
        position = duration;
        setState(state, false);
        send(Event.Type.MEDIA_COMPLETED, null);
    }

    public void play() {
        if (state == State.IDLE && uri != null) {
            prepare(uri, getPosition(), true, duration);
        } else if (state == State.READY && !playing) {
            setState(State.READY, true);
        }
    }

    public void pause() {
        if (playing) {
            setState(state, false);
        }
    }

    public void stop() {
        setState(State.IDLE, false);
    }

    public void seekTo(long positionMs) {
        position = duration > 0 ? Math.min(positionMs, duration) : positionMs;
        positionTime = SystemClock.elapsedRealtime();
        if (playing) {
            setState(state, true);
        }
    }

    public void release() {
        unbindFromMediaPlayerView();
        exoPlayer.release();
        setState(State.RELEASED, false);
    }

    public void bindToMediaPlayerView(SRGMediaPlayerView view) {
        if (view != mediaPlayerView) {
            unbindFromMediaPlayerView();
            mediaPlayerView = view;
            view.setVideoAspectRatio(videoAspectRatio);
            send(Event.Type.DID_BIND_TO_PLAYER_VIEW, null);
        }
    }

    private void unbindFromMediaPlayerView() {
        if (mediaPlayerView != null) {
            send(Event.Type.DID_UNBIND_FROM_PLAYER_VIEW, null);
            mediaPlayerView = null;
        }
    }

    public State getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getPosition() {
        // The position comes from the clock and not from a decoder, since nothing is rendered in
        // this stub.
        return playing ? position + SystemClock.elapsedRealtime() - positionTime : position;
    }

    public long getDuration() {
        return duration;
    }

    public int getBufferPercentage() {
        // A fixed value, 100 once READY and 0 otherwise, whereas the library reports how much of
        // the stream ExoPlayer has buffered.
        return state == State.READY ? 100 : 0;
    }

    public void setMute(boolean mute) {
        exoPlayer.setVolume(mute ? 0f : 1f);
    }

    public List<AudioTrack> getAudioTrackList() {
        return audioTrackList;
    }

    public List<SubtitleTrack> getSubtitleTrackList() {
        return subtitleTrackList;
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        // Only stored: unlike the library, choosing a track here switches no audio rendition in
        // ExoPlayer.
        this.audioTrack = audioTrack;
    }

    public SubtitleTrack getSubtitleTrack() {
        return subtitleTrack;
    }

    public void setSubtitleTrack(SubtitleTrack subtitleTrack) {
        // Only stored: unlike the library, this selects no subtitle rendition, so it has no effect
        // on the cues that reach the view.
        this.subtitleTrack = subtitleTrack;
    }
}
