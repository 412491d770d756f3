/*
 * Drives SRGLetterboxModule through a JsSide, as the JS app would, and checks the player, the
 * events sent to JS, the log and the callback answers: playback and its states, seeking, volume
 * fades, tracks, picture-in-picture, page analytics and the NPAW plugin. Each test gets a newly
 * launched activity, but the player is reached through the static
 * SRGLetterboxModule.getController, so unmount drops listeners and resets the player after every
 * test. The clock moves only through idle and run, so positions and event counts are exact.
 */
package com.reactlibrary;

import static com.reactlibrary.JsSide.idle;
import static com.reactlibrary.JsSide.map;
import static com.reactlibrary.JsSide.media;
import static com.reactlibrary.JsSide.result;
import static com.reactlibrary.JsSide.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.content.ComponentCallbacks2;
import android.content.pm.PackageManager;
import android.os.IBinder;

import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.google.android.exoplayer2.ExoPlayer;
import com.npaw.youbora.lib6.plugin.Plugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SRGLetterboxModuleTest {
    /**
     * A field, so JUnit's new instance per test gives each test its own activity and React
     * context.
     */
    private final JsSide js = new JsSide();

    @After
    public void unmount() {
        // removeListeners takes a count, as React Native's event emitters do; 100 is more than any
        // test adds.
        js.module.removeListeners(100);
        // The controller is static, so without a reset a player left by one test would still be
        // there in the next.
        js.module.reset();
        idle();
    }

    private void play(String urn) throws Exception {
        // A listener is added first, since the module sends nothing to JS while no listener is
        // counted.
        js.module.addListener("playbackStateChanged");
        // A 60-second composition, so the seeks and progress checks below stay inside it.
        js.module.playMediaComposition(media(urn, 60000, null));
        idle();
    }

    private static ExoPlayer exoPlayer() {
        // Only valid while a media player controller exists; after reset it is null.
        return SRGLetterboxModule.getController().getMediaPlayerController().getExoPlayer();
    }

    private Object position() {
        // Milliseconds as an Integer, or -1 once there is no player.
        return result(js.module::getPosition);
    }

    @Test
    public void packageHandsReactNativeTheModuleAndViewManagerAndInitializeSetsUpThePlayer() {
        assertEquals("SRGLetterbox", js.module.getName());
        assertTrue(js.instanceManager.getOrCreateViewManagers(null).get(0) instanceof SRGLetterboxViewManager);
        // Module initialization sets RioDataProvider as the offline data provider, which resolves
        // the compositions played below.
        assertTrue(SRGLetterboxDependencies.getInstance().getOfflineDataProvider() instanceof RioDataProvider);
    }

    @Test
    public void aPlayedCompositionIsResolvedThroughTheDataProviderAndAnUnknownUrnFails() throws Exception {
        play("urn:media:1");
        assertEquals("playbackStateChanged playing", js.last("playbackStateChanged"));
        ReadableMap progress = (ReadableMap) result(js.module::getProgressUpdate);
        assertEquals("{position=0.0, duration=60000.0, paused=false, bufferPercentage=100.0, state=playing, loading=false, error=null, urn=urn:media:1}", progress.toString());

        // Loading at 5000 ms ends paused at that position, while playMediaComposition starts
        // playing.
        js.module.loadMediaCompositionAt(media("urn:media:2", 60000, null), 5000);
        idle();
        assertEquals("playbackStateChanged paused", js.last("playbackStateChanged"));
        assertTrue(result(js.module::getProgressUpdate).toString().startsWith("{position=5000.0, duration=60000.0, paused=true,"));
        // A duration of -1 still loads and ends paused.
        js.module.loadMediaCompositionAt(media("urn:media:3", -1, null), 0);
        idle();
        assertEquals("playbackStateChanged paused", js.last("playbackStateChanged"));

        // An urn the data provider does not know fails with reason DATASOURCE, and the same error
        // stays for getErrorInfo.
        js.module.loadUrn("urn:unknown", null, map("title", "none"), false);
        idle();
        assertEquals("error {reason=DATASOURCE, message=SRGMediaPlayerException: Unknown urn:unknown, , displayableMessage=This content cannot be played.}", js.last("error"));
        assertEquals("DATASOURCE", ((ReadableMap) result(js.module::getErrorInfo)).getString("reason"));
    }

    @Test
    public void controlsMoveThePlayer() throws Exception {
        play("urn:media:1");
        // A seek to 10 s plus one second of clock gives 11000; a relative seek of -20 s from 11 s
        // is floored at 0.
        js.module.seekTo(10000);
        run(1000);
        assertEquals(11000, position());
        js.module.seekToRelative(-20000);
        assertEquals(0, position());

        js.module.pause();
        run(1000);
        assertEquals("playbackStateChanged paused", js.last("playbackStateChanged"));
        // Paused, the position stays at 0 over a second of clock.
        assertEquals(0, position());

        // Mute sets the player's volume to 0, and play sets it back to 1 as well as playing.
        js.module.setMute(true);
        assertEquals(0f, exoPlayer().getVolume(), 0f);
        js.module.play();
        assertEquals(1f, exoPlayer().getVolume(), 0f);
        assertEquals("playbackStateChanged playing", js.last("playbackStateChanged"));

        // stop gives the idle state; reset then reports ended, clears the media player controller,
        // and position answers -1.
        js.module.stop();
        assertEquals("playbackStateChanged idle", js.last("playbackStateChanged"));
        js.module.reset();
        assertEquals("playbackStateChanged ended", js.last("playbackStateChanged"));
        assertNull(SRGLetterboxModule.getController().getMediaPlayerController());
        assertEquals(-1, position());
    }

    @Test
    public void queriesAnswerThroughTheirCallbacks() throws Exception {
        // Before any play there is no player, so the duration is -1.
        assertEquals(-1, result(js.module::getDuration));
        play("urn:media:1");
        assertEquals(60000, result(js.module::getDuration));
        assertNull(result(js.module::getErrorInfo));
        assertEquals(false, result(js.module::getExternalPlayback));
        assertEquals("8.1.0 2024-04-08 17:12:34 ExoPlayerLib/2.19.1", result(js.module::getVersion));
    }

    @Test
    public void eventsReachJsOnlyWhileListenedToWithProgressEveryHalfSecond() throws Exception {
        // No listener yet: two seconds of playback send nothing at all to JS.
        js.module.playMediaComposition(media("urn:media:1", 60000, null));
        run(2000);
        assertEquals(List.of(), js.events);

        // Progress comes every 500 ms: one second of clock gives two events, the last at 3000 ms
        // since 2000 ms played before.
        js.module.addListener("progressUpdate");
        run(1000);
        assertEquals(2, js.events("progressUpdate").size());
        assertTrue(js.last("progressUpdate"), js.last("progressUpdate").contains("position=3000.0"));

        js.module.pause();
        // Only a progressUpdate listener was added, yet the state change arrives: any counted
        // listener opens every event.
        assertEquals("playbackStateChanged paused", js.last("playbackStateChanged"));
        // Removing the one listener brings the count to zero, so play and two seconds of progress
        // send nothing more.
        js.module.removeListeners(1);
        List<String> before = new ArrayList<>(js.events);
        js.module.play();
        run(2000);
        assertEquals(before, js.events);
    }

    @Test
    public void tracksListAudioAndTextWithoutForcedSubtitlesAndSelectionsAreApplied() throws Exception {
        // A choice made before play is applied once the tracks are known, so aud:Francais is
        // active from the start.
        js.module.setSelectedAudioTrack(map("id", "aud:Francais"));
        play("urn:media:1");
        String audio = "audio=[{title=Deutsch, language=de, id=aud:Deutsch, active=false}, {title=Francais, language=fr, id=aud:Francais, active=true}]";
        // The FORCED subtitle rendition is left out, so the text list has one track.
        assertEquals("tracksChanged {" + audio + ", text=[{title=Deutsch, language=de, id=sub:Deutsch, active=false}]}", js.last("tracksChanged"));

        js.module.setSelectedTextTrack(map("id", "sub:Deutsch"));
        assertEquals("{" + audio + ", text=[{title=Deutsch, language=de, id=sub:Deutsch, active=true}]}", result(js.module::getTracks).toString());
        // Null clears the text choice, so the one text track turns inactive.
        js.module.setSelectedTextTrack(null);
        assertTrue(result(js.module::getTracks).toString().endsWith("active=false}]}"));
    }

    @Test
    public void volumeFadesInStepsAndANewFadeOrPlayCancelsIt() throws Exception {
        play("urn:media:1");
        List<String> callbacks = new ArrayList<>();
        // After 450 ms of a 1000 ms fade from 1 to 0 the volume is 0.5, not the 0.55 a fade moving
        // every millisecond would give, so it moves in steps.
        js.module.fadeVolumeTo(0f, 1000, args -> callbacks.add("first"));
        run(450);
        assertEquals(0.5f, exoPlayer().getVolume(), 0.001f);
        // A new fade replaces the running one, whose callback never runs; only "second" is
        // recorded.
        js.module.fadeVolumeTo(1f, 500, args -> callbacks.add("second"));
        run(1000);
        assertEquals(1f, exoPlayer().getVolume(), 0.001f);
        assertEquals(List.of("second"), callbacks);

        js.module.fadeVolumeTo(0f, 1000, args -> callbacks.add("third"));
        run(450);
        // Play during a fade cancels it and sets the volume back to 1; the third callback never
        // runs.
        js.module.play();
        run(1000);
        assertEquals(1f, exoPlayer().getVolume(), 0f);
        // A 50 ms fade ends well within 200 ms and calls back.
        js.module.fadeVolumeTo(1f, 50, args -> callbacks.add("fourth"));
        run(200);
        assertEquals(List.of("second", "fourth"), callbacks);
    }

    @Test
    public void debugModeLogsThePlayerEvents() throws Exception {
        // Off before play, so starting playback logs nothing under the controller's tag.
        js.module.setDebugMode(false);
        ShadowLog.reset();
        play("urn:media:1");
        assertEquals(0, ShadowLog.getLogsForTag("SRGLetterboxController").size());
        js.module.setDebugMode(true);
        js.module.pause();
        // The first message is the pause's state change, logged with the current urn, since
        // nothing was logged before debug mode went on.
        assertEquals("Player event PLAYING_STATE_CHANGE for urn:media:1, state READY",
                ShadowLog.getLogsForTag("SRGLetterboxController").get(0).msg);
    }

    /**
     * Keeps the picture-in-picture parameters that the activity hands to the system; robolectric.properties
     * adds it for every test, since ActivityClient is a singleton made once per sandbox.
     */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class ShadowActivityClient {
        /**
         * Static, so it holds the last parameters from any activity; each check reads it right
         * after the call that sets it.
         */
        static PictureInPictureParams params;

        @Implementation
        protected void setPictureInPictureParams(IBinder token, PictureInPictureParams params) {
            ShadowActivityClient.params = params;
        }
    }

    @Test
    public void automaticPictureInPictureFollowsPlayingAndAUserChangePauses() throws Exception {
        shadowOf(js.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        play("urn:media:1");
        // Playing turns automatic entry into picture-in-picture on.
        assertTrue(ShadowActivityClient.params.isAutoEnterEnabled());

        // This mode change pauses playback, tells JS picture-in-picture is active and turns
        // automatic entry off.
        PictureInPictureManager.getInstance().pipModeChanged(true, true);
        assertEquals("playbackStateChanged paused", js.last("playbackStateChanged"));
        assertEquals("pictureInPictureChanged {active=true}", js.last("pictureInPictureChanged"));
        assertFalse(ShadowActivityClient.params.isAutoEnterEnabled());

        js.module.play();
        js.module.reset();
        // Play followed by reset leaves automatic entry off.
        assertFalse(ShadowActivityClient.params.isAutoEnterEnabled());
    }

    @Test
    public void pageEventsAreSentOncePerTitleLabelsAndLevelsAndNotInTheBackground() {
        // The user id and site name are read into every page view that follows.
        js.module.setUserId("user-1");
        js.module.setAnalyticsSiteName("tv.site");
        // Cleared before the first page, so the once-only check below starts from nothing sent.
        js.module.resetEventHash();
        WritableNativeArray levels = new WritableNativeArray();
        levels.pushString("series");
        js.module.sendPageEvent("Home", "Landing", map("a", "1"), levels);
        // Same title, labels and levels with another type: not logged, so type is not part of what
        // makes a page new.
        js.module.sendPageEvent("Home", "Other", map("a", "1"), levels);
        // Same title with other labels: logged.
        js.module.sendPageEvent("Home", "Landing", map("a", "2"), levels);
        // TRIM_MEMORY_UI_HIDDEN puts the app in the background, where this page view is dropped;
        // pause and resume bring it back, and the same Detail page then logs once.
        js.activityController.get().getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        js.module.sendPageEvent("Detail", "Landing", null, null);
        js.activityController.pause().resume();
        js.module.sendPageEvent("Detail", "Landing", null, null);

        String page = "page view SRG/tv.site 3666/YOUR_TAGCOMMANDER_SOURCE_KEY title=";
        // Levels begin with the title, then the given ones: [Home, series]; null labels print as
        // {} and null levels as just [Detail].
        assertEquals(List.of(page + "Home type=Landing labels={a=1} levels=[Home, series] user=user-1",
                        page + "Home type=Landing labels={a=2} levels=[Home, series] user=user-1",
                        page + "Detail type=Landing labels={} levels=[Detail] user=user-1"),
                ShadowLog.getLogsForTag("SRGAnalytics").stream().map(log -> log.msg).filter(msg -> msg.startsWith("page view")).collect(Collectors.toList()));
        String uniqueId = (String) result(js.module::getTagCommanderUniqueId);
        // The id is kept across calls, and 36 characters is the length of a UUID string.
        assertEquals(uniqueId, result(js.module::getTagCommanderUniqueId));
        assertEquals(36, uniqueId.length());
    }

    private static WritableMap npawMetadata(String title) {
        WritableMap metadata = map("title", title);
        metadata.putBoolean("isLive", false);
        return metadata;
    }

    private Plugin youboraPlugin() throws Exception {
        // Reads the module's private youboraPlugin field so the test can check which plugin
        // instance is in use.
        Field field = SRGLetterboxModule.class.getDeclaredField("youboraPlugin");
        field.setAccessible(true);
        return (Plugin) field.get(js.module);
    }

    @Test
    public void npawPluginIsMadeOnConnectReusedForItsAccountAndReportsStopsAndErrors() throws Exception {
        // With an account code set, playing builds the plugin on the current ExoPlayer and
        // activity.
        js.module.setNpawAccountCode("account");
        js.module.addListener("error");
        js.module.playMediaComposition(media("urn:media:1", 2000, npawMetadata("First")));
        idle();
        Plugin plugin = youboraPlugin();
        assertSame(exoPlayer(), plugin.getAdapter().getPlayer());
        assertSame(js.activityController.get(), plugin.getActivity());
        result(js.module::getTracks);
        // The options carry the title and isLive from npawMetadata, contentLanguage de from the
        // default audio track, and no subtitles.
        assertTrue(plugin.getOptions().toString(), plugin.getOptions().toString().matches(
                "accountCode=account .*contentIsLive=false, contentLanguage=de, .*contentSubtitles=null, contentTitle=First, .*enabled=true.*"));
        assertTrue(result(js.module::getVersion).toString().endsWith(" 6-stand-in ExoPlayer2-2.19.1"));
        // Runs past the end of the 2000 ms media.
        run(2500);

        js.module.playMediaComposition(media("urn:media:2", 60000, npawMetadata("Second")));
        idle();
        // Same account code, so the same plugin serves the next composition.
        assertSame(plugin, youboraPlugin());
        js.module.loadUrn("urn:unknown", null, map("title", "none"), false);
        idle();
        // Two stops for First, one for Second when the unknown urn replaces it, then the fatal
        // error under Second's title.
        assertEquals(List.of("stop First", "stop First", "stop Second", "fatalError code=DATASOURCE message=SRGMediaPlayerException: Unknown urn:unknown,  Second"),
                ShadowLog.getLogsForTag("Youbora").stream().map(log -> log.msg.replaceAll(" accountCode.*contentTitle=(\\w+).*", " $1")).collect(Collectors.toList()));

        // Another account code makes a new plugin on the next play.
        js.module.setNpawAccountCode("other");
        js.module.playMediaComposition(media("urn:media:1", 2000, null));
        idle();
        assertNotSame(plugin, youboraPlugin());
        js.module.setNpawAccountCode(null);
    }
}
