/*
 * Gives the module tests a running app and a view from JS. The constructor launches MainActivity,
 * drains the main looper, takes the module from the React context and records every JS event in
 * order, which events and last then filter by name. The static helpers move the main looper's
 * clock, turn a callback answer into a return value and build the maps that the module's play and
 * load methods take.
 */
package com.reactlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.alririo.playsuisse.tv.MainActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Plays the JS app: launches the app as Android does, takes the player module from the React
 * context that the app creates, and keeps every event that reaches JS as "name data".
 */
class JsSide {
    /**
     * Two audio renditions in group aud, two subtitle renditions in group sub with one marked
     * FORCED, and one 1280x720 variant using both groups; the tests expect the ids aud:Deutsch,
     * aud:Francais and sub:Deutsch from it.
     */
    static final String PLAYLIST = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"de\",DEFAULT=YES,URI=\"de.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Francais\",LANGUAGE=\"fr\",URI=\"fr.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"de.vtt.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Forced\",LANGUAGE=\"de\",FORCED=YES,URI=\"forced.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1000000,RESOLUTION=1280x720,AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
            + "video.m3u8\n";

    /**
     * Field initializers run before the constructor body, so the activity is already set up when
     * the constructor idles.
     */
    final ActivityController<MainActivity> activityController = Robolectric.buildActivity(MainActivity.class).setup();
    final ReactInstanceManager instanceManager;
    final ReactContext context;
    final SRGLetterboxModule module;
    final List<String> events = new ArrayList<>();

    JsSide() {
        // Drains the startup work first, so the React context that the activity creates is there
        // to read.
        idle();
        instanceManager = ((ReactApplication) activityController.get().getApplication()).getReactNativeHost().getReactInstanceManager();
        context = instanceManager.getCurrentReactContext();
        module = context.getNativeModule(SRGLetterboxModule.class);
        // Kept as the name, a space and the data's toString, so tests compare events as text, such
        // as "playbackStateChanged playing".
        context.addJSEventListener((name, data) -> events.add(name + " " + data));
    }

    List<String> events(String name) {
        // The trailing space stops a name from also matching longer names that start with it.
        return events.stream().filter(event -> event.startsWith(name + " ")).collect(Collectors.toList());
    }

    String last(String name) {
        List<String> named = events(name);
        // Null, not an exception, when no event of that name came.
        return named.isEmpty() ? null : named.get(named.size() - 1);
    }

    static void idle() {
        // Runs what is due now without moving the clock; run instead moves the clock by ms and
        // runs what falls due on the way, which timed checks such as progress and fades rely on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The first value that a module method hands to its callback.
     */
    static Object result(Consumer<Callback> call) {
        Object[] result = new Object[1];
        // Only the first argument is kept, overwritten on each call, so a method that calls back
        // twice gives its second call's value; with no callback by the end of idle, the answer is
        // null.
        call.accept(args -> result[0] = args[0]);
        // Idles so that a callback posted to the main looper has run before the value is read.
        idle();
        return result[0];
    }

    /**
     * A media composition as the JS app sends it, on an HLS multivariant playlist written to a file.
     */
    static WritableMap media(String urn, int durationMs, WritableMap npawMetadata) throws IOException {
        // A real file given by a file: URI, so the player reads the playlist from disk;
        // deleteOnExit removes it when the JVM ends.
        File playlist = File.createTempFile("multivariant", ".m3u8");
        playlist.deleteOnExit();
        Files.writeString(playlist.toPath(), PLAYLIST);
        WritableMap resource = new WritableNativeMap();
        resource.putString("url", playlist.toURI().toString());
        WritableNativeArray resources = new WritableNativeArray();
        resources.pushMap(resource);
        WritableMap chapter = new WritableNativeMap();
        chapter.putString("urn", urn);
        chapter.putString("imageUrl", "https://example.org/image.jpg");
        chapter.putInt("duration", durationMs);
        chapter.putArray("resourceList", resources);
        // A null npawMetadata is put as a null entry, which the tests use for media without NPAW
        // data.
        chapter.putMap("npawMetadata", npawMetadata);
        WritableNativeArray chapters = new WritableNativeArray();
        chapters.pushMap(chapter);
        WritableMap media = new WritableNativeMap();
        media.putArray("chapterList", chapters);
        // One chapter with one resource: the urn and duration given here are what the tests later
        // read back as progress and duration.
        return media;
    }

    static WritableMap map(String key, String value) {
        WritableMap map = new WritableNativeMap();
        map.putString(key, value);
        return map;
    }
}
