// Stand-in for the player library's integration-layer data enum Vendor.
package ch.srg.dataProvider.integrationlayer.data.remote;

public enum Vendor {
    /**
     * Only RTR here; the library's Vendor also has RTS, SRF and RSI.
     */
    RTR
}
