// Stand-in for NPAW Youbora's Exoplayer2Adapter: keeps the player and bandwidth meter it measures.
package com.npaw.youbora.lib6.exoplayer2;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class Exoplayer2Adapter {
    private final ExoPlayer player;
    private DefaultBandwidthMeter bandwidthMeter;

    /**
     * Unlike Youbora's adapter, this one registers no player listeners, so it reports nothing.
     */
    public Exoplayer2Adapter(ExoPlayer player) {
        this.player = player;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public void setBandwidthMeter(DefaultBandwidthMeter bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
    }
}
