// Part of the stand-in host for React Native and Expo (which cannot run on a JVM), written for this
// project: the package of the app's local Expo modules.
package expo.modules

import com.facebook.react.ReactPackage
import java.io.File
import org.json.JSONObject

/** Lists the module classes named in `expo-module.config.json` in the working directory. */
class ExpoModulesPackage : ReactPackage {
  fun moduleClassNames(): List<String> {
    val file = File(System.getProperty("user.dir") ?: ".", CONFIG).absoluteFile
    if (!file.isFile) {
      HostReport.note("no $file: no Expo modules")
      return emptyList()
    }
    val config = JSONObject(file.readText())
    val platforms = config.optJSONArray("platforms")
    if (platforms != null && (0 until platforms.length()).none { platforms.optString(it) == "android" }) {
      return emptyList()
    }
    val modules = config.optJSONObject("android")?.optJSONArray("modules") ?: return emptyList()
    return List(modules.length()) { modules.getString(it) }
  }

  companion object {
    const val CONFIG = "expo-module.config.json"
  }
}
