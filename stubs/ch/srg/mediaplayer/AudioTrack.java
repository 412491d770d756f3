// Stand-in for the player library's AudioTrack: an audio rendition of the media.
package ch.srg.mediaplayer;

public class AudioTrack {
    private final String trackId;
    private final String label;
    private final String language;

    public AudioTrack(String trackId, String label, String language) {
        this.trackId = trackId;
        this.label = label;
        this.language = language;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getLabel() {
        return label;
    }

    public String getLanguage() {
        return language;
    }
}
