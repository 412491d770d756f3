// Stand-in for the page analytics' AnalyticsConfig: the business unit and site that pages belong to.
package ch.srg.analytics;

public class AnalyticsConfig {
    private final String vendor;
    private final String siteName;

    public AnalyticsConfig(String vendor, String siteName) {
        this.vendor = vendor;
        this.siteName = siteName;
    }

    @Override
    public String toString() {
        return vendor + "/" + siteName;
    }
}
