// Stand-in for NPAW Youbora's Plugin. It sends nothing anywhere: the stop and fatal error events it
// would send are written to the log under the tag "Youbora", with the options in force.
package com.npaw.youbora.lib6.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter;

/**
 * Keeps the options, context, activity and adapter handed to it, returning them unchanged.
 */
public class Plugin {
    private static final String TAG = "Youbora";

    private final Options options;
    private final Context context;
    private Activity activity;
    private Exoplayer2Adapter adapter;

    public Plugin(Options options, Context context) {
        this.options = options;
        this.context = context;
    }

    public Options getOptions() {
        return options;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setAdapter(Exoplayer2Adapter adapter) {
        this.adapter = adapter;
    }

    public Exoplayer2Adapter getAdapter() {
        return adapter;
    }

    public void removeAdapter() {
        adapter = null;
    }

    private void send(String event) {
        Log.i(TAG, event + " " + options);
    }

    public void fireStop() {
        send("stop");
    }

    /**
     * Metadata and exception are dropped; only code and message are logged.
     */
    public void fireFatalError(String code, String message, String metadata, Exception exception) {
        send("fatalError code=" + code + " message=" + message);
    }

    public String getPluginVersion() {
        return "6-stand-in";
    }

    public String getPlayerVersion() {
        return "ExoPlayer2-" + ExoPlayerLibraryInfo.VERSION;
    }
}
