// Stand-in for the player library's Resource: one stream of a chapter.
package ch.srg.dataProvider.integrationlayer.data.remote;

public class Resource {
    private final String url;

    public Resource(String url, Quality quality, StreamingMethod streamingMethod) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
