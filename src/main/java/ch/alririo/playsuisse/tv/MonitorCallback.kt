package ch.alririo.playsuisse.tv

/**
 * The FPS monitor reports frame statistics through this interface; MainActivity logs each report
 * as one comma-separated row.
 */
interface MonitorCallback {
    /**
     * Receives frame statistics from the FPS monitor.
     */
    fun setCurrentFPS(
        uiFrames: Int,
        jsFrames: Int,
        timeInMs: Int,
        totalFramesDropped: Int,
        total4PlusFrameStutters: Int,
    )
}
