/*
 * Samples the frame rate in one-second periods on the main looper. start cancels any running
 * period, clears the totals and begins a new period; each posted report stops that period's frame
 * callback, adds its counts to the totals, sends them and begins the next period, so reports keep
 * coming every second.
 */
package ch.alririo.playsuisse.tv

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.debug.FpsDebugFrameCallback

/**
 * Measures frames through React Native's FpsDebugFrameCallback and reports each period to the
 * callback, with running totals of dropped frames and of 4+ frame stutters. A later start replaces
 * the running measurement, so one stream of reports is sent.
 */
class FPSMonitor {
  private val handler = Handler(Looper.getMainLooper())
  private var reactContext: ReactContext? = null
  private var callback: MonitorCallback? = null
  private var frameCallback: FpsDebugFrameCallback? = null
  private var totalFramesDropped = 0
  private var total4PlusFrameStutters = 0

  private val report = object : Runnable {
    override fun run() {
      val frames = frameCallback ?: return
      frames.stop()
      // Dropped frames are those expected but not drawn, floored at zero: 60 expected and 55 drawn
      // add 5, while 62 drawn add nothing rather than taking 2 off.
      totalFramesDropped += maxOf(0, frames.expectedNumFrames - frames.numFrames)
      total4PlusFrameStutters += frames.get4PlusFrameStutters()
      callback?.setCurrentFPS(frames.numFrames, frames.numJSFrames, frames.totalTimeMS, totalFramesDropped, total4PlusFrameStutters)
      startPeriod()
    }
  }

  fun start(reactContext: ReactContext, callback: MonitorCallback) {
    // The pending report and the old frame callback are stopped before the state is replaced, so
    // the old period neither reports to the new callback nor keeps counting.
    handler.removeCallbacks(report)
    frameCallback?.stop()
    this.reactContext = reactContext
    this.callback = callback
    totalFramesDropped = 0
    total4PlusFrameStutters = 0
    startPeriod()
  }

  private fun startPeriod() {
    // A fresh callback each period, so each report's frame counts cover one period while the two
    // totals run on.
    frameCallback = FpsDebugFrameCallback(reactContext).also { it.start() }
    handler.postDelayed(report, PERIOD_MS)
  }

  companion object {
    private const val PERIOD_MS = 1000L
  }
}
