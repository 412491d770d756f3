/*
 * Gives React Native a host whose only listed package is SRGLetterboxPackage, the source of the
 * player module and view.
 */
package ch.alririo.playsuisse.tv

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.reactlibrary.SRGLetterboxPackage

class MainApplication : Application(), ReactApplication {

  private val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(SRGLetterboxPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
