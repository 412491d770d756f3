// Stand-in for the player library's SubtitleTrack: a subtitle rendition of the media; forced
// subtitles are shown whatever the viewer chose.
package ch.srg.mediaplayer;

public class SubtitleTrack extends AudioTrack {
    private final boolean forced;

    public SubtitleTrack(String trackId, String label, String language, boolean forced) {
        super(trackId, label, language);
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }
}
