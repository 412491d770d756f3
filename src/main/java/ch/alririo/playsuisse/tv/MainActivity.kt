/*
 * Runs the React Native TV app in one activity whose delegate paints the root view a fixed color
 * and passes intent extras to JavaScript as string launch options. When the FPS_MONITOR build flag
 * is set, each resume polls once a second until a React context exists, then starts the shared
 * FPSMonitor, whose callback logs frame statistics as CSV with the focused view; key presses are
 * logged to the same tag.
 */
package ch.alririo.playsuisse.tv

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWithLaunchOptions(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passes null rather than savedInstanceState, so no saved state is restored when the activity
    // is re-created.
    super.onCreate(null)
  }

  companion object {
    /**
     * Lives in the companion, so one monitor is shared by all instances of this activity, and
     * every qualifying resume calls start on it again.
     */
    var fpsMonitor = FPSMonitor()
  }

  class ReactActivityDelegateWithLaunchOptions(activity: ReactActivity, mainComponentName: String, fabricEnabled: Boolean) : DefaultReactActivityDelegate(activity, mainComponentName, fabricEnabled) {

    override fun createRootView(): ReactRootView {
      val view = super.createRootView()
      view.setBackgroundColor(Color.parseColor("#AF001D"))
      return view
    }

    override fun loadApp(appKey: String) {
      super.loadApp(appKey)
    }

    override fun onResume() {
      super.onResume()
      if (BuildConfig.FPS_MONITOR) {
        scheduleFpsMonitorStart()
      }
    }

    // Retries every second until the React context is available, then starts the FPS monitor.
    private fun scheduleFpsMonitorStart() {
      // The no-argument Handler posts to the calling thread's looper, here the main thread from
      // onResume; there is no retry cap, so a context that never appears keeps rescheduling.
      Handler().postDelayed({
        val currentReactContext = reactInstanceManager?.currentReactContext
        if (currentReactContext == null) {
          scheduleFpsMonitorStart()
        } else {
          // Header row naming the comma-separated columns that the callback below logs.
          Log.d("FPSMonitor", "uiFrames, jsFrames, timeInMs, totalFramesDropped, total4PlusFrameStutters, focus")
          fpsMonitor.start(
            currentReactContext,
            object : MonitorCallback {
              override fun setCurrentFPS(uiFrames: Int, jsFrames: Int, timeInMs: Int, totalFramesDropped: Int, total4PlusFrameStutters: Int) {
                val currentActivity = currentReactContext.currentActivity
                // The last column is "no activity" when the context has no activity, otherwise the
                // focused view's string form, which can be null.
                Log.d("FPSMonitor", "$uiFrames,$jsFrames,$timeInMs,$totalFramesDropped,$total4PlusFrameStutters," + (if (currentActivity == null) "no activity" else currentActivity.currentFocus))
              }
            },
          )
        }
      }, 1000)
    }

    /**
     * Allows passing properties from the intent extras into the React application.
     */
    override fun getLaunchOptions(): Bundle? {
      // Yields null when the intent has no extras; each non-null extra is stored as its toString,
      // so an Int extra 5 arrives as "5", and null-valued keys are dropped.
      return plainActivity.intent.extras?.let { extras ->
        val bundle = Bundle()
        val keys = extras.keySet()

        for (key in keys) {
          val value = extras.get(key)
          if (value != null) {
            bundle.putString(key, value.toString())
          }
        }
        bundle
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "PlaySuisse"

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (BuildConfig.FPS_MONITOR) {
      // A right-key press logs as "#key,22,0focus: …", with the focus text joined straight onto
      // the action.
      Log.d("FPSMonitor", "#key," + event.keyCode + "," + event.action + "focus: $currentFocus")
    }
    return super.dispatchKeyEvent(event)
  }
}
