// Stand-in for the player library's controller repository: one main controller, shared by every view.
package ch.srg.srgmediaplayer.fragment.utils;

import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

public class SRGLetterboxControllerRepository {
    private final SRGLetterboxController mainController;

    SRGLetterboxControllerRepository(SRGLetterboxController mainController) {
        this.mainController = mainController;
    }

    public SRGLetterboxController getMainController() {
        return mainController;
    }
}
