/*
 * Serves media compositions from an in-memory map to the media player instead of fetching them.
 * store files each composition under its chapter URN. Both lookup methods resolve an identifier
 * against that map, answer synchronously through the callback, and use the first resource of the
 * main chapter. An identifier that was never stored fails with a DATASOURCE exception. Because the
 * callback has already run when the method returns, each returns NOT_CANCELLABLE.
 */
package com.reactlibrary;

import android.net.Uri;

import ch.srg.dataProvider.integrationlayer.data.remote.MediaComposition;
import ch.srg.dataProvider.integrationlayer.data.remote.Resource;
import ch.srg.mediaplayer.SRGMediaPlayerException;
import ch.srg.srgmediaplayer.fragment.utils.Cancellable;
import ch.srg.srgmediaplayer.fragment.utils.SRGMediaPlayerDataProvider;

import java.util.HashMap;

class RioDataProvider implements SRGMediaPlayerDataProvider {
    /**
     * Keyed by chapter URN, so storing a second composition with the same URN replaces the first.
     */
    private HashMap<String, MediaComposition> mediacompositions;

    public RioDataProvider() {
        this.mediacompositions = new HashMap<>();
    }

    @Override
    public Cancellable getMediaInformation(String identifier, int resourceIndex, boolean useBalancer, GetMediaInformationCallback callback) {
        MediaComposition mediaComposition = mediacompositions.get(identifier);
        if (mediaComposition != null) {
            // resourceIndex and useBalancer are ignored, and resource 0 of the main chapter is
            // always chosen.
            callback.onMediaLoaded(mediaComposition, mediaComposition.getMainChapter().getResourceList().get(0));
        } else {
            callback.onMediaLoadFailed(identifier, new SRGMediaPlayerException("Unknown " + identifier, null, SRGMediaPlayerException.Reason.DATASOURCE));
        }

        return Cancellable.NOT_CANCELLABLE;
    }

    @Override
    public Cancellable getPlayableMedia(String identifier, int resourceIndex, boolean useBalancer, GetPlayableMediaCallback callback) {
        MediaComposition mediaComposition = mediacompositions.get(identifier);
        if (mediaComposition != null) {
            Resource mainResource = mediaComposition.getMainChapter().getResourceList().get(0);

            callback.onMediaLoaded(
                    Uri.parse(mainResource.getUrl()),
                    mediaComposition,
                    mainResource,
                    null,
                    1);
        } else {
            // The composition passed here is always null, because this branch runs only when the
            // lookup found nothing.
            callback.onMediaLoadFailed(identifier, mediaComposition, new SRGMediaPlayerException("Unknown " + identifier, null, SRGMediaPlayerException.Reason.DATASOURCE));

        }
        return Cancellable.NOT_CANCELLABLE;
    }

    public void store(MediaComposition mediaComposition) {
        mediacompositions.put(mediaComposition.getChapterUrn(), mediaComposition);
    }
}
