// Stand-in for the player library's SRGMediaPlayerDataProvider: resolves a URN to its media.
package ch.srg.srgmediaplayer.fragment.utils;

import android.net.Uri;

import ch.srg.dataProvider.integrationlayer.data.remote.MediaComposition;
import ch.srg.dataProvider.integrationlayer.data.remote.Resource;
import ch.srg.mediaplayer.SRGMediaPlayerException;

public interface SRGMediaPlayerDataProvider {
    interface GetMediaInformationCallback {
        void onMediaLoaded(MediaComposition mediaComposition, Resource resource);

        void onMediaLoadFailed(String identifier, SRGMediaPlayerException exception);
    }

    interface GetPlayableMediaCallback {
        void onMediaLoaded(Uri uri, MediaComposition mediaComposition, Resource resource, Object segment, int streamType);

        void onMediaLoadFailed(String identifier, MediaComposition mediaComposition, SRGMediaPlayerException exception);
    }

    Cancellable getMediaInformation(String identifier, int resourceIndex, boolean useBalancer, GetMediaInformationCallback callback);

    Cancellable getPlayableMedia(String identifier, int resourceIndex, boolean useBalancer, GetPlayableMediaCallback callback);
}
