// Stand-in for the player library's integration-layer data enum Quality.
package ch.srg.dataProvider.integrationlayer.data.remote;

public enum Quality {
    HD
}
