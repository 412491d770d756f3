// Stand-in for the player library's Chapter: one playable part of a media composition, with only
// the fields that are read here; the other constructor arguments are accepted and not kept.
package ch.srg.dataProvider.integrationlayer.data.remote;

import ch.srg.dataProvider.integrationlayer.data.ImageUrl;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Chapter {
    private final String urn;
    private final long duration;
    private final Map<String, String> analyticsLabels;
    private final List<Resource> resourceList;

    public Chapter(String id, MediaType mediaType, Vendor vendor, String urn, String title,
                   String lead, String description, ImageUrl imageUrl, String imageTitle,
                   String imageCopyright, Object blockReason, Object youthProtectionColor,
                   Type type, Date date, long duration, Date validFrom, Date validTo,
                   Object assignedBy, Object fullLengthMarkIn, Object relatedContentList,
                   boolean displayable, Object socialCountList, Object presenter,
                   boolean playableAbroad, Object fullLengthMarkOut, Object episode,
                   Object show, Object channel, Map<String, String> analyticsLabels,
                   Object analyticsMetadata, Object eventData, List<Resource> resourceList,
                   Object segmentList, Object timeIntervalList, Object spriteSheet,
                   Object aspectRatio, Object dateCreated, Object position) {
        this.urn = urn;
        this.duration = duration;
        this.analyticsLabels = analyticsLabels;
        this.resourceList = resourceList;
    }

    public String getUrn() {
        return urn;
    }

    public long getDuration() {
        return duration;
    }

    public Map<String, String> getAnalyticsLabels() {
        return analyticsLabels;
    }

    public List<Resource> getResourceList() {
        return resourceList;
    }
}
