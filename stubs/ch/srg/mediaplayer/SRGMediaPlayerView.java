// Stand-in for the player library's SRGMediaPlayerView: lays out the video rendering view at the
// video's aspect ratio by its scale mode, and hands subtitle cues to its SubtitleView child.
package ch.srg.mediaplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.List;

public class SRGMediaPlayerView extends ViewGroup {
    public enum ScaleMode {
        CENTER_INSIDE, CENTER_CROP
    }

    public interface AspectRatioListener {
        void onAspectRatioChanged(float fittingRatio, float currentRatio, boolean justChanged);
    }

    private View videoRenderingView;
    private ScaleMode scaleMode = ScaleMode.CENTER_INSIDE;
    private float videoAspectRatio;
    private AspectRatioListener aspectRatioListener;

    public SRGMediaPlayerView(Context context) {
        super(context);
    }

    public void setVideoRenderingView(View view) {
        if (videoRenderingView != null) {
            removeView(videoRenderingView);
        }
        videoRenderingView = view;
        addView(view, 0);
    }

    public View getVideoRenderingView() {
        return videoRenderingView;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setAspectRatioListener(AspectRatioListener aspectRatioListener) {
        this.aspectRatioListener = aspectRatioListener;
    }

    void setVideoAspectRatio(float aspectRatio) {
        if (aspectRatio != videoAspectRatio) {
            videoAspectRatio = aspectRatio;
            if (aspectRatioListener != null) {
                aspectRatioListener.onAspectRatioChanged((float) getWidth() / getHeight(), aspectRatio, true);
            }
        }
    }

    public void setCues(List<Cue> cues) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SubtitleView) {
                ((SubtitleView) getChildAt(i)).setCues(cues);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == videoRenderingView && videoAspectRatio > 0 && height > 0) {
                boolean wider = videoAspectRatio > (float) width / height;
                // Inside fits the whole video in the view; crop fills the view and cuts the video.
                boolean fitWidth = wider == (scaleMode == ScaleMode.CENTER_INSIDE);
                int videoWidth = fitWidth ? width : Math.round(height * videoAspectRatio);
                int videoHeight = fitWidth ? Math.round(width / videoAspectRatio) : height;
                int x = (width - videoWidth) / 2;
                int y = (height - videoHeight) / 2;
                child.layout(x, y, x + videoWidth, y + videoHeight);
            } else {
                child.layout(0, 0, width, height);
            }
        }
    }
}
