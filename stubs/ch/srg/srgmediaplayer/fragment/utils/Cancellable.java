// Stand-in for the player library's Cancellable: a request that may be cancelled.
package ch.srg.srgmediaplayer.fragment.utils;

public interface Cancellable {
    Cancellable NOT_CANCELLABLE = () -> {
    };

    void cancel();
}
