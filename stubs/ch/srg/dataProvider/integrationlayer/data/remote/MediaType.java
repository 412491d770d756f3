// Stand-in for the player library's integration-layer data enum MediaType.
package ch.srg.dataProvider.integrationlayer.data.remote;

public enum MediaType {
    /**
     * Only VIDEO here; the library's MediaType also has AUDIO.
     */
    VIDEO
}
