// Stand-in for the page analytics' TagCommanderConfig: the tag manager's site and source key.
package ch.srg.analytics.tagcommander;

public class TagCommanderConfig {
    private final int siteId;
    private final String sourceKey;

    public TagCommanderConfig(int siteId, String sourceKey) {
        this.siteId = siteId;
        this.sourceKey = sourceKey;
    }

    @Override
    public String toString() {
        return siteId + "/" + sourceKey;
    }
}
