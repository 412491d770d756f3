// Stand-in for the player library's IlHost: the integration layer servers. No request is made here.
package ch.srg.dataProvider.integrationlayer.request;

public enum IlHost {
    PROD
}
