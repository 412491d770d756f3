// Stand-in for the player library's SRGMediaPlayerException: a playback failure with its reason.
package ch.srg.mediaplayer;

public class SRGMediaPlayerException extends Exception {
    public enum Reason {
        DATASOURCE
    }

    private final Reason reason;

    public SRGMediaPlayerException(String message, Throwable cause, Reason reason) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
