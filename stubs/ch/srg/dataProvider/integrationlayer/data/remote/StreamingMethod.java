// Stand-in for the player library's integration-layer data enum StreamingMethod.
package ch.srg.dataProvider.integrationlayer.data.remote;

public enum StreamingMethod {
    HLS
}
