// Stand-in for the player library's SRGLetterboxDependencies: the process-wide player set-up, with
// the data provider that resolves URNs and the shared controller. In debug mode the controller logs
// each player event.
package ch.srg.srgmediaplayer.fragment.utils;

import android.app.Application;

import ch.srg.dataProvider.integrationlayer.request.IlHost;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

public class SRGLetterboxDependencies {
    private static SRGLetterboxDependencies instance;

    private final IlHost ilHost;
    private final SRGLetterboxControllerRepository srgLetterboxControllerRepository;
    private SRGMediaPlayerDataProvider offlineDataProvider;
    private boolean debugMode;

    private SRGLetterboxDependencies(Application application, IlHost ilHost) {
        this.ilHost = ilHost;
        srgLetterboxControllerRepository = new SRGLetterboxControllerRepository(new SRGLetterboxController(application, this));
    }

    public static void initialize(Application application, IlHost ilHost) {
        instance = new SRGLetterboxDependencies(application, ilHost);
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static SRGLetterboxDependencies getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SRGLetterboxDependencies is not initialized");
        }
        return instance;
    }

    public SRGLetterboxControllerRepository getSrgLetterboxControllerRepository() {
        return srgLetterboxControllerRepository;
    }

    public SRGMediaPlayerDataProvider getOfflineDataProvider() {
        return offlineDataProvider;
    }

    public void setOfflineDataProvider(SRGMediaPlayerDataProvider offlineDataProvider) {
        this.offlineDataProvider = offlineDataProvider;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
