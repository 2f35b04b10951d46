// Stand-in for Expo's ExpoReactHostFactory (Expo cannot run on a JVM), written from this project's
// call sites.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
      ExpoHost(context, packageList)
}
