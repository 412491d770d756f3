/*
 * Bridges a single main media player controller to React Native JavaScript, exposing playback,
 * track, volume-fade, analytics and NPAW (Youbora) monitoring calls. JavaScript media maps are
 * parsed into one-chapter compositions, stored in the offline data provider, then loaded or played
 * by URN, so the controller resolves them locally. Player callbacks come back as emitted device
 * events, but only while the JS listener count is positive, and a self-rescheduling main-thread
 * timer pushes progress snapshots. Most calls hop to the main thread through runOnUiThread.
 * initialize must run first, since it creates the dependencies that getController reads and the
 * fade provider that play and fadeVolumeTo use.
 */
package com.reactlibrary;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import ch.srg.analytics.AnalyticsConfig;
import ch.srg.analytics.SRGAnalytics;
import ch.srg.analytics.tagcommander.TagCommanderConfig;
import ch.srg.dataProvider.integrationlayer.data.ImageUrl;
import ch.srg.dataProvider.integrationlayer.data.remote.Chapter;
import ch.srg.dataProvider.integrationlayer.data.remote.MediaComposition;
import ch.srg.dataProvider.integrationlayer.data.remote.MediaType;
import ch.srg.dataProvider.integrationlayer.data.remote.Quality;
import ch.srg.dataProvider.integrationlayer.data.remote.Resource;
import ch.srg.dataProvider.integrationlayer.data.remote.StreamingMethod;
import ch.srg.dataProvider.integrationlayer.data.remote.Type;
import ch.srg.dataProvider.integrationlayer.data.remote.Vendor;
import ch.srg.dataProvider.integrationlayer.request.IlHost;
import ch.srg.mediaplayer.AudioTrack;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerException;
import ch.srg.mediaplayer.SRGMediaPlayerView;
import ch.srg.mediaplayer.SubtitleTrack;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter;
import com.npaw.youbora.lib6.plugin.Options;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Besides the controller listener role, it receives memory-trim callbacks from the application and
 * host resume callbacks from React, which together drive the background flag that suppresses page
 * events.
 */
public class SRGLetterboxModule extends ReactContextBaseJavaModule implements SRGLetterboxController.Listener, ComponentCallbacks2, LifecycleEventListener {
    private static final String TAG = "LBModule";
    private static final String TAG_NPAW = "NPAWmodule";
    private static SRGAnalytics srgAnalytics;
    private static RioDataProvider rioDataProvider = new RioDataProvider();
    /**
     * For example, with a duration of 60000 ms, a paused position of 59600 counts as ended,
     * because 59600 + 500 >= 60000.
     */
    private static final int ENDED_DELTA = 500; // treat the player as ended this number of milliseconds before the end
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The progress timer has its own handler so that scheduleProgressUpdate can clear every
     * pending message on it with removeCallbacksAndMessages(null) without also dropping UI
     * runnables queued on mainHandler.
     */
    private static final Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * One options object is shared across plugin instances; it is filled by updateYouboraOptions
     * and is also changed by audio and subtitle selection, which write the content language and
     * subtitle fields.
     */
    private Options youboraOptions = new Options();
    private com.npaw.youbora.lib6.plugin.Plugin youboraPlugin = null;
    /**
     * Replaced on every play or load call; null turns reporting off, because updateYouboraOptions
     * sets enabled to npawMetadata != null.
     */
    private ReadableMap npawMetadata = null;
    /**
     * While this is null, the plugin is never created, connect and disconnect callbacks return
     * early, and track selection leaves the Youbora options alone.
     */
    private static String npawAccountCode = null;
    private static int siteId = 3666;
    private static String siteName = "PlaySuisse.mobile.android";
    private static String sourceKey = "YOUR_TAGCOMMANDER_SOURCE_KEY";
    /**
     * Read through the supplier lambda given to SRGAnalytics, so a value set later by setUserId is
     * picked up without rebuilding analytics.
     */
    private static String userId = null;
    /**
     * Kept after being applied so that each MEDIA_READY_TO_PLAY event can apply them again to the
     * newly loaded media's tracks.
     */
    private String textTrackId, audioTrackId;
    /**
     * Counts JS subscriptions; the controller listener is registered on the transition from 0 and
     * unregistered once the count drops back to 0 or below.
     */
    private int listenerCount = 0;
    /**
     * Hash of the last tracked page event; 0 means none, so a new page is always sent unless its
     * own hash happens to be 0.
     */
    private int lastEventHash;
    private boolean isInBackground;
    private static final long PROGRESS_UPDATE_PERIOD = 500;
    private boolean inPipMode = false;
    /**
     * Only created in initialize, so fadeVolumeTo and play depend on initialize having run first.
     */
    private SRGLetterboxModule.FadeVolumeProvider fadeVolumeProvider;

    public SRGLetterboxModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "SRGLetterbox";
    }

    /**
     * Once the UI is hidden, marks the module as being in the background and clears the last page event hash.
     */
    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and every higher trim level mean the UI is no longer visible;
        // clearing the hash ensures the first page reported after returning is tracked even if it
        // matches the last one.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            resetEventHash();
            isInBackground = true;
        }
    }


    /**
     * Called when the app is resumed into the foreground.
     */
    @Override
    public void onHostResume() {
        // Only this flag is cleared here; the page-event hash was already reset when the UI was
        // hidden.
        isInBackground = false;
    }

    /**
     * To conform LifecycleEventListener we need to implement those 2 methods.
     * This allows us access another life cycle callback: onHostResume();
     */
    @Override
    public void onHostPause() { }
    @Override
    public void onHostDestroy() { }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { }
    @Override
    public void onLowMemory() { }

    /**
     * Enables automatic picture-in-picture mode while media is playing and disables it otherwise.
     */
    public static void enableAutomaticPipMode(boolean isPlaying) {
        PictureInPictureManager.getInstance().enableAutomaticPipMode(isPlaying);
    }

    /**
     * The media counts as ended when it is not playing, its duration is known and its position is
     * within ENDED_DELTA of the duration.
     */
    public static boolean hasEnded(SRGLetterboxController controller) {
        // A playing player is never treated as ended, however close its position is to the
        // duration; a negative duration marks an unknown length and also yields false.
        if (controller.isPlaying()) {
            return false;
        }

        Long position = controller.getMediaPosition();
        Long duration = controller.getMediaDuration();

        return duration >= 0 && position + ENDED_DELTA >= duration;
    }

    /**
     * Maps controller states to the JS strings loading, ended, playing, paused, buffering or idle,
     * and as a side effect turns automatic picture-in-picture on only for READY while playing. For
     * a READY player paused at 59600 of 60000 ms, it returns "ended" and leaves the
     * picture-in-picture setting unchanged, since the ended branch breaks before the toggle.
     */
    public static String getPlaybackState(SRGLetterboxController controller) {
        String res;

        switch (controller.getPlayerState()) {
            case PREPARING:
                res = "loading";
                break;
            case RELEASED:
                res = "ended";
                enableAutomaticPipMode(false);
                break;
            case READY:
                if (hasEnded(controller)) {
                    res = "ended";
                    break;
                }
                res = controller.isPlaying() ? "playing" : "paused";
                enableAutomaticPipMode(controller.isPlaying());
                break;
            case BUFFERING:
                res = "buffering";
                break;
            default:
                res = "idle";
                enableAutomaticPipMode(false);
        }

        return res;
    }

    @Override
    public void initialize() {
        // Calls the base implementation first, then sets up the rest; dependency creation is
        // posted to the main thread because this may run on another thread.
        super.initialize();

        Log.v(TAG, "initialize");
        final ReactContext reactContext = getReactApplicationContext();

        runOnUiThread(() -> initDependencies(reactContext));

        // Registers on the application context so that onTrimMemory arrives for the whole app, not
        // just for one activity.
        reactContext.getApplicationContext().registerComponentCallbacks(this);
        reactContext.addLifecycleEventListener(this);

        PictureInPictureManager.getInstance().initialize(reactContext);

        this.fadeVolumeProvider = new SRGLetterboxModule.FadeVolumeProvider();
    }

    /**
     * Does nothing once the dependencies exist, so analytics are set up here only the first time;
     * later site-name or source-key changes call setupAnalytics directly.
     */
    static void initDependencies(Context context) {
        if (!SRGLetterboxDependencies.hasInstance()) {
            Application application = (Application) context.getApplicationContext();
            SRGLetterboxDependencies.initialize(application, IlHost.PROD);
            SRGLetterboxDependencies dependencies = SRGLetterboxDependencies.getInstance();
            setupAnalytics(application);
            dependencies.setDebugMode(true);
            // Lets the controller find compositions that loadMediaComposition and its variants
            // stored in rioDataProvider, instead of fetching them by URN.
            dependencies.setOfflineDataProvider(rioDataProvider);
        }
    }

    /**
     * Rebuilds the monitoring options from the current npawMetadata. Only bitrate is guarded with
     * hasKey, and it is widened from int to long; every other field is read directly when metadata
     * is present and set to null when it is absent.
     */
    private void updateYouboraOptions() {
        youboraOptions.setEnabled(npawMetadata != null);
        youboraOptions.setAutoDetectBackground(false);
        youboraOptions.setUserObfuscateIp(true);
        youboraOptions.setParseManifest(true);

        youboraOptions.setUsername(npawMetadata != null ? npawMetadata.getString("username") : null);
        youboraOptions.setContentResource(npawMetadata != null ? npawMetadata.getString("resource") : null);
        youboraOptions.setContentIsLive(npawMetadata != null ? npawMetadata.getBoolean("isLive") : null);

        youboraOptions.setContentId(npawMetadata != null ? npawMetadata.getString("id") : null);
        youboraOptions.setContentTitle(npawMetadata != null ? npawMetadata.getString("title") : null);
        youboraOptions.setAppName(npawMetadata != null ? npawMetadata.getString("appName") : null);
        youboraOptions.setAppReleaseVersion(npawMetadata != null ? npawMetadata.getString("appReleaseVersion") : null);
        youboraOptions.setContentBitrate(npawMetadata != null && npawMetadata.hasKey("bitrate") ? (long) npawMetadata.getInt("bitrate") : null);
        youboraOptions.setContentRendition(npawMetadata != null ? npawMetadata.getString("rendition") : null);
        youboraOptions.setContentSaga(npawMetadata != null ? npawMetadata.getString("saga") : null);
        youboraOptions.setContentSeason(npawMetadata != null ? npawMetadata.getString("season") : null);
        youboraOptions.setContentEpisodeTitle(npawMetadata != null ? npawMetadata.getString("episodeTitle") : null);
        youboraOptions.setContentChannel(npawMetadata != null ? npawMetadata.getString("channel") : null);
        youboraOptions.setContentImdbId(npawMetadata != null ? npawMetadata.getString("imdbId") : null);
        youboraOptions.setContentGracenoteId(npawMetadata != null ? npawMetadata.getString("gracenoteId") : null);
        youboraOptions.setContentType(npawMetadata != null ? npawMetadata.getString("type") : null);
        youboraOptions.setContentGenre(npawMetadata != null ? npawMetadata.getString("genre") : null);
        youboraOptions.setContentContractedResolution(npawMetadata != null ? npawMetadata.getString("contractedResolution") : null);
        youboraOptions.setContentDrm(npawMetadata != null ? npawMetadata.getString("drm") : null);
        youboraOptions.setContentEncodingVideoCodec(npawMetadata != null ? npawMetadata.getString("videoCodec") : null);
        youboraOptions.setContentEncodingAudioCodec(npawMetadata != null ? npawMetadata.getString("audioCodec") : null);
        youboraOptions.setContentEncodingCodecProfile(npawMetadata != null ? npawMetadata.getString("codecProfile") : null);
        youboraOptions.setContentEncodingContainerFormat(npawMetadata != null ? npawMetadata.getString("container") : null);
        youboraOptions.setDeviceModel(npawMetadata != null ? npawMetadata.getString("deviceModel") : null);
        youboraOptions.setDeviceBrand(npawMetadata != null ? npawMetadata.getString("deviceBrand") : null);
        youboraOptions.setDeviceType(npawMetadata != null ? npawMetadata.getString("deviceType") : null);
        youboraOptions.setDeviceOsName(npawMetadata != null ? npawMetadata.getString("deviceOsName") : null);
        youboraOptions.setDeviceOsVersion(npawMetadata != null ? npawMetadata.getString("deviceOsVersion") : null);
        Log.d(TAG_NPAW, "Updated with: " + npawMetadata);
    }

    /**
     * Connects plugin with adapter and begins monitoring playback events.
     *
     * @param controller            controller
     * @param mediaPlayerController media player controller
     */
    @Override
    public void onMediaPlayerConnected(SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController) {
        // Without an account code, no plugin is created and no adapter is attached.
        if (npawAccountCode == null) {
            return;
        }

        try {
            boolean shouldRegister = false;
            // A plugin is built on the first connection and rebuilt whenever the account code
            // differs from the one in the shared options, so a new code set through
            // setNpawAccountCode takes effect at the next connection.
            if (youboraPlugin == null) {
                shouldRegister = true;
            } else if (!npawAccountCode.equals(youboraOptions.getAccountCode())) {
                shouldRegister = true;
            }
            if (shouldRegister) {
                youboraOptions.setAccountCode(npawAccountCode);
                youboraPlugin = new com.npaw.youbora.lib6.plugin.Plugin(youboraOptions, getReactApplicationContext());
                youboraPlugin.setActivity(getCurrentActivity());
            }

            // A fresh adapter wraps the ExoPlayer of this connection, and the options are
            // refreshed from the latest play or load metadata before the adapter is attached.
            ExoPlayer exoplayer = mediaPlayerController.getExoPlayer();
            Exoplayer2Adapter adapter = new Exoplayer2Adapter(exoplayer);
            adapter.setBandwidthMeter(getDefaultBandwidthMeter(getReactApplicationContext()));
            updateYouboraOptions();

            youboraPlugin.setAdapter(adapter);
        } catch (Throwable e) {
            Log.d(TAG_NPAW, "NPAW/PluginAdapter: Failed to set the adapter", e);
        }
    }

    /**
     * Stops the plugin and removes its adapter.
     *
     * @param controller            controller
     * @param mediaPlayerController media player controller
     */
    @Override
    public void onMediaPlayerDisconnected(SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController) {
        if (npawAccountCode == null || youboraPlugin == null) {
            return;
        }
        // Stops the current view and detaches the adapter but keeps the plugin, so the next
        // connection reuses it unless the account code changed.
        youboraPlugin.fireStop();
        youboraPlugin.removeAdapter();
    }

    private static DefaultBandwidthMeter getDefaultBandwidthMeter(Context context) {
        return DefaultBandwidthMeter.getSingletonInstance(context);
    }

    /**
     * Rebuilds the analytics instance from the static site ID, source key and site name,
     * unregistering the previous instance's application and player hooks first so that events are
     * not registered twice.
     */
    private static void setupAnalytics(Application application) {
        if (srgAnalytics != null) {
            // On android, if analytics were already setup, that means the ids have changed.
            // We should remove registered application & player.
            srgAnalytics.unregisterApplicationAndPlayerEvents(application);
        }
        TagCommanderConfig tagCommanderConfig = new TagCommanderConfig(siteId, sourceKey);
        AnalyticsConfig analyticsConfig = new AnalyticsConfig("SRG", siteName);
        // The lambda reads the static userId each time it is called, and the final false argument
        // is passed through unchanged.
        srgAnalytics = new SRGAnalytics(application, analyticsConfig, tagCommanderConfig, () -> userId, false);
        srgAnalytics.registerApplicationAndPlayerEvents(application);
    }

    @ReactMethod
    public void setNpawAccountCode(String accountCode) {
        // Takes effect at the next player connection, where it decides whether the plugin must be
        // created or rebuilt.
        npawAccountCode = accountCode;
    }

    @ReactMethod
    public void setAnalyticsSiteName(String siteName) {
        // Assigns the static field through this, so the value is shared by every module instance,
        // then rebuilds analytics on the main thread.
        this.siteName = siteName;
        runOnUiThread(() -> setupAnalytics((Application) getReactApplicationContext().getApplicationContext()));
    }

    @ReactMethod
    public void setAnalyticsSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
        runOnUiThread(() -> setupAnalytics((Application) getReactApplicationContext().getApplicationContext()));
    }


    @ReactMethod
    public void getVersion(Callback successCallback) {
        String version = "8.1.0 2024-04-08 17:12:34 ExoPlayerLib/2.19.1";
        // Plugin and player versions are appended only after a player connection has created the
        // plugin.
        if (youboraPlugin != null) {
            version += " " + youboraPlugin.getPluginVersion() + " " + youboraPlugin.getPlayerVersion();
        }
        successCallback.invoke(version);
    }


    //Event handling
    private boolean isListening() {
        return listenerCount > 0;
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Registration and the start of progress polling are posted to the main thread, while the
        // counter is incremented right away, so only the first of several quick calls registers
        // the listener.
        if (!isListening()) {
            runOnUiThread(() -> {
                SRGLetterboxController controller = getController();
                controller.registerListener(this);
                scheduleProgressUpdate();
            });
        }
        listenerCount += 1;
    }

    @ReactMethod
    public void removeListeners(int count) {
        // When the count reaches zero, the listener is removed; progress polling ends by itself at
        // its next tick, which checks isListening.
        listenerCount -= count;
        if (!isListening()) {
            runOnUiThread(() -> getController().unregisterListener(this));
        }
    }

    private void scheduleProgressUpdate() {
        // Clearing pending ticks keeps a single polling chain alive; because every player event
        // calls this too, each event postpones the next progress tick by a full period.
        updateHandler.removeCallbacksAndMessages(null);
        updateHandler.postDelayed(() -> {
            if (!isListening()) {
                return;
            }
            Log.v(TAG, "progressUpdate");
            sendEvent(getReactApplicationContext(), "progressUpdate", new ProgressUpdate().toWritableMap());
            scheduleProgressUpdate();
        }, PROGRESS_UPDATE_PERIOD);
    }

    private static void runOnUiThread(Runnable runnable) {
        // Runs the code at once on the main thread, and otherwise posts it, so calls from the JS
        // thread run in the order they were posted.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Takes npawMetadata from the first chapter only; a missing chapter list, chapter or key
     * yields null, which disables reporting for this media.
     */
    private ReadableMap getNpawMetadata(ReadableMap media) {
        try {
            ReadableArray chapterList = media.getArray("chapterList");
            ReadableMap firstChapter = chapterList.getMap(0);

            return firstChapter.getMap("npawMetadata");
        } catch (Throwable e) {
            Log.d(TAG_NPAW, "Failed to get npawMetadata:", e);
            return null;
        }
    }


    @ReactMethod
    public void playUrn(String urn, Long timeInMs, ReadableMap media, boolean shouldSendLabelMetadata) {
        // The analytics flag and the metadata are replaced before the controller is asked to play,
        // so a player connection that follows reads this media's values and not the previous
        // media's.
        runOnUiThread(() -> {
            getController().setAnalyticsEnabled(shouldSendLabelMetadata);
            npawMetadata = npawAccountCode != null ? getNpawMetadata(media) : null;
            getController().play(urn, timeInMs);
        });
    }

    @ReactMethod
    public void loadUrn(String urn, Long timeInMs, ReadableMap media, boolean shouldSendLabelMetadata) {
        runOnUiThread(() -> {
            getController().setAnalyticsEnabled(shouldSendLabelMetadata);
            npawMetadata = npawAccountCode != null ? getNpawMetadata(media) : null;
            // Same as playUrn, except that prepare loads the media without starting playback.
            getController().prepare(urn, timeInMs);
        });
    }

    @ReactMethod
    public void fadeVolumeTo( float desiredVolume, int duration, Callback callback) {
       // No thread hop here, because the provider itself posts its work to the main thread.
       fadeVolumeProvider.fadeVolumeTo(desiredVolume, duration, callback);
    }


    @ReactMethod
    public void play() {
        runOnUiThread(() -> {
            try{
                // Cancels any fade in progress and restores full volume, so that play after a
                // fade-out is audible; the cancelled fade's callback is not invoked.
                fadeVolumeProvider.stopFading();
                SRGLetterboxController controller = getController(); // throws IllegalStateException
                SRGMediaPlayerController mediaPlayerController = controller.getMediaPlayerController();
                if(mediaPlayerController != null) {
                    mediaPlayerController.getExoPlayer().setVolume(1.0f);
                }
                controller.play();
            } catch (IllegalStateException e) {
                Log.w(TAG, "play ignored, player not initialized", e);
            }
        });
    }

    @ReactMethod
    public void reset() {
        // Releases the controller's player; the resulting RELEASED state maps to "ended".
        runOnUiThread(() -> getController().release());
    }

    /**
     * True only when the first chapter has a non-empty analytics label map; the result becomes the
     * shouldSendLabelMetadata argument of loadUrn or playUrn.
     */
    private static boolean hasAnalytics(MediaComposition media) {
        final List<Chapter> chapterList = media.getChapterList();

        return chapterList.size() >= 1 && chapterList.get(0).getAnalyticsLabels() != null && !chapterList.get(0).getAnalyticsLabels().isEmpty();
    }

    @ReactMethod
    public void loadMediaComposition(ReadableMap map) {
        // The composition must be stored before loading so that the controller's URN lookup finds
        // it through the offline data provider; a null start time is passed through to the
        // controller.
        final MediaComposition mediaComposition = parseMediaCompositionMap(map);
        rioDataProvider.store(mediaComposition);
        loadUrn(mediaComposition.getChapterUrn(), null, map, hasAnalytics(mediaComposition));
    }

    @ReactMethod
    public void playMediaComposition(ReadableMap map) {
        final MediaComposition mediaComposition = parseMediaCompositionMap(map);
        rioDataProvider.store(mediaComposition);
        playUrn(mediaComposition.getChapterUrn(), null, map, hasAnalytics(mediaComposition));
    }

    @ReactMethod
    public void loadMediaCompositionAt(ReadableMap map, int startTimeInMs) {
        final MediaComposition mediaComposition = parseMediaCompositionMap(map);
        rioDataProvider.store(mediaComposition);
        // The int start time is widened to long for loadUrn.
        loadUrn(mediaComposition.getChapterUrn(), (long) startTimeInMs, map, hasAnalytics(mediaComposition));
    }

    @ReactMethod
    public void playMediaCompositionAt(ReadableMap map, int startTimeInMs) {
        final MediaComposition mediaComposition = parseMediaCompositionMap(map);
        rioDataProvider.store(mediaComposition);
        playUrn(mediaComposition.getChapterUrn(), (long) startTimeInMs, map, hasAnalytics(mediaComposition));
    }

    /**
     * Builds a one-chapter composition from the first entry of chapterList, using only the first
     * resource of that chapter. Media type, vendor and chapter type are fixed, the date is the
     * current time, and the URN also serves as the chapter ID. A missing urn, imageUrl or
     * resourceList throws through requireNonNull, and a missing title becomes an empty string.
     */
    private static MediaComposition parseMediaCompositionMap(ReadableMap map) {
        final ReadableArray chapterList = map.getArray("chapterList");
        final ReadableMap chapter = chapterList.getMap(0);
        final String chapterUrn = Objects.requireNonNull(chapter.getString("urn"));

        final String title = nonNull(chapter.getString("title"));
        final ImageUrl imageUrl = new ImageUrl(Objects.requireNonNull(chapter.getString("imageUrl")));
        // Read as an int and widened to long, so the value keeps whatever unit the JS map uses.
        final long duration = chapter.getInt("duration");

        final ReadableArray resourceList = Objects.requireNonNull(chapter.getArray("resourceList"));
        final Resource resource = parseResource(resourceList.getMap(0));

        // Entries of analyticsMetadata that cannot be parsed are skipped.
        final HashMap<String, String> metadata = parseAnalytics(chapter.getMap("analyticsMetadata"));

        final Chapter newChapter = new Chapter(
                chapterUrn,
                MediaType.VIDEO,
                Vendor.RTR,
                chapterUrn,
                title,
                null,
                null,
                imageUrl,
                null,
                null,
                null,
                null,
                Type.EPISODE,
                new Date(),
                duration,
                null,
                null,
                null,
                null,
                null,
                true,
                null,
                null,
                true,
                null,
                null,
                null,
                null,
                metadata,
                null,
                null,
                Collections.singletonList(resource),
                null,
                null,
                null,
                null,
                null,
                null
        );

        // The composition's chapter URN is the same as the single chapter's URN, which is what the
        // load and play methods pass to the controller.
        return new MediaComposition(chapterUrn, Collections.singletonList(newChapter), null, null, null, null, null, null);
    }

    private static Resource parseResource(ReadableMap map) {
        final String url = Objects.requireNonNull(map.getString("url"));
        // Every resource is marked HD and HLS, whatever the URL points to.
        return new Resource(url, Quality.HD, StreamingMethod.HLS);
    }

    /**
     * Flattens a JS map into string values: numbers go through Double.toString, so 3 becomes
     * "3.0", strings are kept as they are, and booleans, nulls, arrays and maps are dropped. A
     * null map yields an empty map, and a failing entry is skipped without affecting the others.
     */
    private static HashMap<String, String> parseAnalytics(ReadableMap map) {
        HashMap<String, String> analytics = new HashMap<>();
        if (map == null) {
            return analytics;
        }
        try {
            ReadableMapKeySetIterator it = map.keySetIterator();
            while (it.hasNextKey()) {
                String key = it.nextKey();
                try {
                    Dynamic val = map.getDynamic(key);
                    if (val.getType() == ReadableType.Number) {
                        analytics.put(key, Double.toString(val.asDouble()));
                    } else if(val.getType() == ReadableType.String) {
                        analytics.put(key, val.asString());
                    }
                    // Releases the Dynamic wrapper once its value has been copied.
                    val.recycle();
                } catch (Exception ignore) {
                    // ignore
                }
            }
        } catch (Exception ignore) {
            // ignore
        }
        return analytics;
    }

    @ReactMethod
    public void pause() {
        runOnUiThread(() -> getController().pause());
    }

    @ReactMethod
    public void stop() {
        runOnUiThread(() -> getController().stopMedia());
    }

    @ReactMethod
    public void seekTo(int timeInMs) {
        runOnUiThread(() -> getController().seekTo(timeInMs));
    }

    @ReactMethod
    public void seekToRelative(int timeInMs) {
        // Clamped at zero but not at the duration; for example, position 5000 with -10000 seeks to
        // 0. An unknown position skips the seek.
        runOnUiThread(() -> {
            SRGLetterboxController controller = getController();
            Long position = controller.getMediaPosition();
            if (position != null) {
                controller.seekTo(Math.max(0, position + timeInMs));
            }
        });
    }

    @ReactMethod
    public void getPosition(Callback successCallback) {
        // Reads the controller on the calling thread rather than posting to the main thread; an
        // unknown position is reported as -1.
        SRGLetterboxController controller = getController();
        Long position = controller.getMediaPosition();
        successCallback.invoke(position != null ? position.intValue() : -1);
    }

    @ReactMethod
    public void getDuration(Callback successCallback) {
        SRGLetterboxController controller = getController();
        Long duration = controller.getMediaDuration();
        successCallback.invoke(duration < 0 ? -1 : duration.intValue());
    }

    @ReactMethod
    public void getProgressUpdate(Callback successCallback) {
        // The snapshot is built on the main thread, because its constructor queries the
        // controller.
        runOnUiThread(() -> successCallback.invoke(new ProgressUpdate().toWritableMap()));
    }

    @ReactMethod
    public void setDebugMode(boolean debugMode) {
        SRGLetterboxDependencies.getInstance().setDebugMode(debugMode);
    }

    /**
     * A null map or a map without an id yields null, which for text tracks turns subtitles off.
     */
    private static String getId(ReadableMap map) {
        return (map != null && map.hasKey("id")) ? map.getString("id") : null;
    }

    @ReactMethod
    public void setSelectedTextTrack(ReadableMap map) {
        // The ID is stored before it is applied, so it is applied again to the next media at
        // MEDIA_READY_TO_PLAY.
        textTrackId = getId(map);
        runOnUiThread(this::applySubtitleTrackSelection);
    }

    @ReactMethod
    public void setSelectedAudioTrack(ReadableMap map) {
        audioTrackId = getId(map);
        runOnUiThread(this::applyAudioTrackSelection);
    }

    @ReactMethod
    public void getTracks(Callback successCallback) {
        runOnUiThread(() -> successCallback.invoke(createTracksMap()));
    }

    @ReactMethod
    public void setNpawLog(boolean shouldEnableLogging) {
        // Chooses between verbose logging and errors only.
        YouboraLog.setDebugLevel(shouldEnableLogging ? YouboraLog.Level.VERBOSE : YouboraLog.Level.ERROR);
    }

    @ReactMethod
    public void setMute(boolean mute) {
        runOnUiThread(() -> getController().setMute(mute));
    }

    @ReactMethod
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Besides building the lists, both helpers update the Youboraptions language and subtitle
     * fields as a side effect.
     */
    WritableMap createTracksMap() {
        WritableMap output = new WritableNativeMap();

        SRGLetterboxController controller = getController();
        output.putArray("audio", createAudioTracks(controller));
        output.putArray("text", createTextTracks(controller));

        return output;
    }

    /**
     * Every player call in this module goes through this one shared main controller.
     */
    static SRGLetterboxController getController() {
        return SRGLetterboxDependencies.getInstance().getSrgLetterboxControllerRepository().getMainController();
    }

    /**
     * Walks the cause chain recursively; an IOException caused by a RuntimeException gives
     * "IOException: a, RuntimeException: b, " with a trailing separator, and a null message prints
     * as "null".
     */
    private static void extractMessage(StringBuffer buffer, Throwable failure) {
        if (failure != null) {
            buffer.append(failure.getClass().getSimpleName());
            buffer.append(": ");
            buffer.append(failure.getMessage());
            buffer.append(", ");
            extractMessage(buffer, failure.getCause());
        }
    }

    private static String extractMessage(Throwable failure) {
        StringBuffer buffer = new StringBuffer();
        extractMessage(buffer, failure);
        return buffer.toString();
    }

    /**
     * With no event exception, falls back to the controller's fatal error, and returns null unless
     * one of the two is an SRGMediaPlayerException. The displayable message is the first element
     * of the controller's localized error pair.
     */
    private static ErrorInfo createErrorInfo(SRGLetterboxController controller, SRGMediaPlayerException mediaPlayerException) {
        if (mediaPlayerException == null) {
            Throwable controllerError = getController().getFatalError();
            if (controllerError instanceof SRGMediaPlayerException) {
                mediaPlayerException = (SRGMediaPlayerException) controllerError;
            }
        }
        if (mediaPlayerException == null) {
            return null;
        }
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.reason = mediaPlayerException.getReason().name();
        errorInfo.message = extractMessage(mediaPlayerException);
        Pair exception = controller.getLocalizedErrorException();
        errorInfo.displayableMessage = exception != null ? (String) exception.first : null;
        return errorInfo;
    }

    @ReactMethod
    public void getErrorInfo(Callback successCallback) {
        SRGLetterboxController controller = getController();
        ErrorInfo errorInfo = createErrorInfo(controller, null);
        successCallback.invoke(errorInfo != null ? errorInfo.toWritableMap() : null);
    }

    @Override
    public void onMediaPlayerEvent(SRGLetterboxController controller,
                                   SRGMediaPlayerController mediaPlayerController,
                                   SRGMediaPlayerController.Event event,
                                   String urn,
                                   MediaComposition mediaComposition) {

        // Every event restarts the progress timer, so ticks keep coming half a second after the
        // latest event.
        scheduleProgressUpdate();
        switch (event.type) {
            case MEDIA_READY_TO_PLAY:
                // Reapplies the stored audio and subtitle choices before reporting tracks, so the
                // active flags sent to JS reflect them.
                applyAudioTrackSelection();
                applySubtitleTrackSelection();
                sendEvent(getReactApplicationContext(), "tracksChanged", createTracksMap());
                break;

            case PLAYING_STATE_CHANGE:
                String state = getPlaybackState(controller);
                sendEvent(getReactApplicationContext(), "playbackStateChanged", state);
                break;

            case FATAL_ERROR:
            case TRANSIENT_ERROR: {
                // The event's own exception takes priority over the controller's fatal error; the
                // same reason and message are sent to both the plugin and JS.
                ErrorInfo errorInfo = createErrorInfo(getController(), event.exception);
                if (youboraPlugin != null) {
                    Log.d(TAG_NPAW, "sending fatalError");
                    youboraPlugin.fireFatalError(errorInfo.reason, errorInfo.message, null, null);
                }
                sendEvent(getReactApplicationContext(), "error", errorInfo.toWritableMap());
                break;
            }

            case MEDIA_COMPLETED: {
                if (youboraPlugin != null) {
                    Log.d(TAG_NPAW, "sending stop");
                    // Completion ends the monitored view, just as a player disconnection does.
                    youboraPlugin.fireStop();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Marks as active the track whose ID equals the controller's current audio track, and when
     * NPAW is configured, writes that track's language into the options.
     */
    WritableArray createAudioTracks(SRGLetterboxController controller) {
        WritableArray output = new WritableNativeArray();

        final AudioTrack selectedAudio = controller.getCurrentAudioTrack();
        final String selectedAudioTrackId = selectedAudio != null ? selectedAudio.getTrackId() : null;
        if (npawAccountCode != null && youboraOptions != null) {
            youboraOptions.setContentLanguage(selectedAudio != null ? selectedAudio.getLanguage() : null);
        }

        for (AudioTrack audio : controller.getAudioTrackList()) {
            WritableMap trackAsMap = new WritableNativeMap();
            trackAsMap.putString("title", audio.getLabel());
            trackAsMap.putString("language", audio.getLanguage());
            trackAsMap.putString("id", audio.getTrackId());
            trackAsMap.putBoolean("active", audio.getTrackId().equals(selectedAudioTrackId));

            output.pushMap(trackAsMap);
        }
        return output;
    }

    WritableArray createTextTracks(SRGLetterboxController controller) {
        WritableArray output = new WritableNativeArray();

        final SubtitleTrack selectedSubtitle = controller.getSubtitleTrack();
        final String selectedSubtitleTrackId = selectedSubtitle != null ? selectedSubtitle.getTrackId() : null;
        if (npawAccountCode != null) {
            youboraOptions.setContentSubtitles(selectedSubtitle != null ? selectedSubtitle.getLanguage() : null);
        }

        for (SubtitleTrack subtitle : controller.getSubtitleTrackList()) {
            // Forced subtitle tracks are left out of the list, so JS can neither see nor select
            // them.
            if (subtitle.isForced()) {
                continue;
            }
            WritableMap trackAsMap = new WritableNativeMap();
            trackAsMap.putString("title", subtitle.getLabel());
            trackAsMap.putString("language", subtitle.getLanguage());
            trackAsMap.putString("id", subtitle.getTrackId());
            trackAsMap.putBoolean("active", subtitle.getTrackId().equals(selectedSubtitleTrackId));

            output.pushMap(trackAsMap);
        }
        return output;
    }

    void applySubtitleTrackSelection() {
        SRGLetterboxController controller = getController();
        // A null ID turns subtitles off; an ID with no matching track leaves the current subtitle
        // unchanged.
        if (textTrackId == null) {
            controller.setSubtitleTrack(null);
        } else {
            for (SubtitleTrack subtitle : controller.getSubtitleTrackList()) {
                if (textTrackId.equals(subtitle.getTrackId())) {
                    if (npawAccountCode != null) {
                        youboraOptions.setContentSubtitles(subtitle != null ? subtitle.getLanguage() : null);
                    }
                    controller.setSubtitleTrack(subtitle);
                }
            }
        }
    }

    void applyAudioTrackSelection() {
        SRGLetterboxController controller = getController();
        // Unlike subtitles, a null audio ID keeps whatever track is current instead of clearing
        // it.
        if (audioTrackId == null) {
            return;
        }

        for (AudioTrack audio : controller.getAudioTrackList()) {
            if (audioTrackId != null && audioTrackId.equals(audio.getTrackId())) {
                if (npawAccountCode != null) {
                    youboraOptions.setContentLanguage(audio != null ? audio.getLanguage() : null);
                }
                controller.setAudioTrack(audio);
            }
        }
    }

    /**
     * Sums the hash codes of the given objects; React Native arrays and maps are hashed by summing their entries,
     * so the order of map keys does not matter.
     */
    public static int hashCode(Object... objects) {
        // Sums element hashes so that map key order does not matter; array items are summed too,
        // so the levels ["a","b"] and ["b","a"] hash alike, and nulls add nothing.
        int hashCode = 0;

        for (Object o : objects) {
            if (o != null) {
                if (o instanceof ReadableNativeArray) {
                    for (Object item : ((ReadableNativeArray) o).toArrayList()) {
                        hashCode += hashCode(item);
                    }
                } else if (o instanceof ReadableNativeMap) {
                    HashMap<String, Object> map = ((ReadableNativeMap) o).toHashMap();
                    for (String key : map.keySet()) {
                        hashCode += key.hashCode() + hashCode(map.get(key));
                    }
                } else {
                    hashCode += o.hashCode();
                }
            }
        }

        return hashCode;
    }


    @ReactMethod
    public void sendPageEvent(String pageTitle, String pageType, ReadableMap labels, ReadableArray pageLevels) {
        runOnUiThread(() -> {
            if (srgAnalytics == null) {
                Log.e(TAG, "No Analytics for sendPageEvent");
                return;
            }
            // The background check comes before hashing, so pages seen while hidden never update
            // the last hash.
            if (isInBackground) {
                return; // No page events are sent while the app is in the background.
            }
            int currentEventHash = hashCode(pageTitle, labels, pageLevels);
            // Only send one event per [title, labels, levels].
            if (lastEventHash != currentEventHash) {
                // Labels become a string map, and the levels array starts with the page title,
                // followed by the given levels.
                srgAnalytics.trackPageView(pageTitle, pageType, toMap(labels), toStringArray(pageTitle, pageLevels));
                lastEventHash = currentEventHash;
            }
        });
    }

    @ReactMethod
    public void resetEventHash() {
        // Exposed to JS as well, so the next page event is sent even if it matches the last one.
        lastEventHash = 0;
    }

    @ReactMethod
    public void getTagCommanderUniqueId(Callback successCallback) {
        successCallback.invoke(srgAnalytics.getTagCommanderUniqueId());
    }

    /**
     * Each label is read with getString, so the labels are expected to be strings; a null map
     * gives an empty result.
     */
    private static Map<String, String> toMap(ReadableMap map) {
        Map<String, String> output = new HashMap<>();
        if (map != null) {
            ReadableMapKeySetIterator it = map.keySetIterator();
            while (it.hasNextKey()) {
                String key = it.nextKey();
                output.put(key, map.getString(key));
            }
        }
        return output;
    }

    /**
     * For example, the title "Home" with the levels ["a","b"] gives ["Home","a","b"], and a null
     * levels array gives ["Home"].
     */
    private static String[] toStringArray(String level1, ReadableArray pageLevels) {
        int pageLevelsLength = pageLevels != null ? pageLevels.size() : 0;
        String[] levels = new String[pageLevelsLength + 1];
        levels[0] = level1;
        for (int i = 0; i < pageLevelsLength; i++) {
            String level = pageLevels.getString(i);
            levels[i + 1] = level;
        }
        return levels;
    }

    @Override
    public void onLoadingStateChanged(SRGLetterboxController controller) {
        // Runs the interface's default handling first, then reports the recomputed state to JS
        // with the same event name as PLAYING_STATE_CHANGE.
        SRGLetterboxController.Listener.super.onLoadingStateChanged(controller);
        String state = getPlaybackState(controller);
        sendEvent(getReactApplicationContext(), "playbackStateChanged", state);
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           Object params) {
        // Events are dropped, not queued, while no JS listener is subscribed.
        if (!isListening()) {
            return;
        }
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void setVideoZoomToFill(boolean zoom) {
        runOnUiThread(() -> {
            SRGMediaPlayerController mediaPlayerController = getController().getMediaPlayerController();
            if (mediaPlayerController == null) {
                return;
            }

            // The cast expects the player view to have been created by SRGLetterboxViewManager's
            // PlayerView; CENTER_CROP fills the view, and CENTER_INSIDE fits the whole frame.
            SRGLetterboxViewManager.PlayerView playerView = (SRGLetterboxViewManager.PlayerView) mediaPlayerController.getMediaPlayerView();
            playerView.setScaleMode(zoom ? SRGMediaPlayerView.ScaleMode.CENTER_CROP : SRGMediaPlayerView.ScaleMode.CENTER_INSIDE);
            // Force a new layout pass so the new scale mode is applied.
            playerView.forceLayout();
        });
    }

    @ReactMethod
    public void getExternalPlayback(Callback callback) {
        // External playback is not supported
        callback.invoke(false);
    }

    /**
     * Turns null into an empty string, for use where a value is required.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Built by createErrorInfo and sent to JS both in error events and inside progress snapshots.
     */
    public static class ErrorInfo {
        String reason;
        String message;
        String displayableMessage;

        @Nonnull
        WritableMap toWritableMap() {
            WritableMap map = new WritableNativeMap();
            map.putString("reason", reason);
            map.putString("message", message);
            map.putString("displayableMessage", displayableMessage);
            return map;
        }
    }

    /**
     * Snapshot of the main controller taken at construction, so it must be built on the main
     * thread, as both the progress timer and getProgressUpdate do. An unknown position and a
     * negative duration become -1.
     */
    public static class ProgressUpdate {
        long position;
        long duration;
        boolean loading;
        boolean paused;
        String state;
        int bufferPercentage;
        ErrorInfo error;
        String urn;

        ProgressUpdate() {
            SRGLetterboxController controller = SRGLetterboxModule.getController();
            MediaComposition mediaComposition = controller.getMediaComposition();
            Long position = controller.getMediaPosition();
            this.position = position != null ? position : -1;
            Long duration = controller.getMediaDuration();
            this.duration = duration >= 0 ? duration : -1;
            this.paused = !controller.isPlaying();
            this.loading = controller.isLoading();
            this.bufferPercentage = controller.getBufferPercentage();
            this.state = getPlaybackState(controller);
            this.error = createErrorInfo(controller, null);
            this.urn = mediaComposition != null ? mediaComposition.getChapterUrn() : null;
        }

        WritableMap toWritableMap() {
            final WritableMap map = new WritableNativeMap();
            // Values are narrowed to int milliseconds, which holds for media up to about 24.8
            // days.
            map.putInt("position", (int) position);
            map.putInt("duration", (int) duration);
            map.putBoolean("paused", paused);
            map.putInt("bufferPercentage", bufferPercentage);
            map.putString("state", state);
            map.putBoolean("loading", loading);
            map.putMap("error", error == null ? null : error.toWritableMap());
            map.putString("urn", urn);
            return map;
        }
    }

    /**
     * Fades the player volume in steps on the main thread and invokes an optional callback once,
     * when the target is reached or when no player is attached.
     */
    public static class FadeVolumeProvider {
        /**
         * Delay in milliseconds between fade steps.
         */
        private static int timeInterval = 100; // Interval time in ms


        private float initialVolume;
        private float desiredVolume;
        private float magnitudeChangePerInterval;
        private int fadeDuration;
        private Callback callback;

        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Each tick steps from the player's current volume rather than from a precomputed
         * schedule, clamps at the target in the direction set by initialVolume, and reschedules
         * itself until the volume equals the target exactly. The clamp ensures exact equality is
         * reached.
         */
        private Runnable fadeRunnable = new Runnable() {
            @Override
            public void run() {
                SRGLetterboxController controller = SRGLetterboxModule.getController();
                SRGMediaPlayerController mediaPlayerController = controller.getMediaPlayerController();
                if (mediaPlayerController == null) {
                    if (callback != null) {
                        callback.invoke();
                    }
                    stopFading();
                    return;
                }

                ExoPlayer player = mediaPlayerController.getExoPlayer();
                float currentVolume = player.getVolume();
                // calculate the new volume
                float newVolume = currentVolume + magnitudeChangePerInterval;
                // check if we have reached our desired volume
                if (initialVolume < desiredVolume) {
                    newVolume = Math.min(newVolume, desiredVolume);
                } else {
                    newVolume = Math.max(newVolume, desiredVolume);
                }

                player.setVolume(newVolume);

                if (newVolume != desiredVolume) {
                    handler.postDelayed(this, timeInterval);
                } else {
                    if (callback != null) {
                        callback.invoke();
                    }
                    stopFading();
                }
            }
        };

        /**
         * Cancels any earlier fade without calling its callback, records the start volume, and
         * posts the first step immediately. For example, fading from 1.0 to 0.0 over 1000 ms
         * lowers the volume by 0.1 about every 100 ms, with the clamp setting exactly 0 at the
         * end.
         */
        public void fadeVolumeTo(float desiredVolume, int duration, Callback callback) {
            runOnUiThread(() ->
            {
                handler.removeCallbacks(fadeRunnable);
                stopFading();
                SRGLetterboxController controller = getController();
                SRGMediaPlayerController mediaPlayerController = controller.getMediaPlayerController();
                if (mediaPlayerController == null) {
                    if (callback != null) {
                        callback.invoke();
                    }
                    return;
                }
                ExoPlayer player = mediaPlayerController.getExoPlayer();
                initialVolume = player.getVolume();
                this.desiredVolume = desiredVolume;
                this.fadeDuration = duration;
                // Steps use integer division, so 1000 ms gives 10 steps of a tenth of the volume
                // change each, 250 ms gives 2 steps, not 2.5, and below 100 ms there is one step.
                this.magnitudeChangePerInterval = (desiredVolume - initialVolume) / Math.max(1, duration / timeInterval);
                this.callback = callback;
                handler.post(fadeRunnable);
            });
        }

        /**
         * Removes the pending step only; the callback of an interrupted fade is never invoked.
         */
        public void stopFading() {
            handler.removeCallbacks(fadeRunnable);
        }
    }
}
