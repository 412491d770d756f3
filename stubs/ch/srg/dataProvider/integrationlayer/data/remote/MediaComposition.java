// Stand-in for the player library's MediaComposition: the chapters of a media and the URN of the
// one to play; the other constructor arguments are accepted and not kept.
package ch.srg.dataProvider.integrationlayer.data.remote;

import java.util.List;

public class MediaComposition {
    private final String chapterUrn;
    private final List<Chapter> chapterList;

    public MediaComposition(String chapterUrn, List<Chapter> chapterList, Object episode, Object show,
                            Object channel, Object topicList, Object analyticsData, Object analyticsMetadata) {
        this.chapterUrn = chapterUrn;
        this.chapterList = chapterList;
    }

    public String getChapterUrn() {
        return chapterUrn;
    }

    public List<Chapter> getChapterList() {
        return chapterList;
    }

    /**
     * The chapter whose URN is the chapter URN, or the first one.
     */
    public Chapter getMainChapter() {
        for (Chapter chapter : chapterList) {
            if (chapterUrn.equals(chapter.getUrn())) {
                return chapter;
            }
        }
        return chapterList.get(0);
    }
}
