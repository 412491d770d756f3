// Stand-in for the player library's ImageUrl: the address of an image.
package ch.srg.dataProvider.integrationlayer.data;

public class ImageUrl {
    private final String url;

    public ImageUrl(String url) {
        this.url = url;
    }
}
