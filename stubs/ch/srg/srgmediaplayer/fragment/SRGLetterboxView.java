// Stand-in for the player library's SRGLetterboxView: the player view that a controller plays into.
package ch.srg.srgmediaplayer.fragment;

import android.content.Context;

import ch.srg.mediaplayer.SRGMediaPlayerView;

public class SRGLetterboxView extends SRGMediaPlayerView {
    public SRGLetterboxView(Context context) {
        super(context);
    }

    public void setLetterboxController(SRGLetterboxController controller) {
        controller.setLetterboxView(this);
    }
}
