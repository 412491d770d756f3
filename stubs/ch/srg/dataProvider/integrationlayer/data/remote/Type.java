// Stand-in for the player library's integration-layer data enum Type.
package ch.srg.dataProvider.integrationlayer.data.remote;

public enum Type {
    EPISODE
}
