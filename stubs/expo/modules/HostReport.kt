// Part of the stand-in host for React Native and Expo (which cannot run on a JVM), written for this
// project: the log of what the modules send to JS.
package expo.modules

import android.os.Bundle
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every event sent, promise settled, headless task started, surface started and host note, in
 * order. Tests read [entries]; the start prints and clears them with [take].
 */
object HostReport {
  /** [kind]: event, promise, task, surface or note; [target]: e.g. "IamGlance.onNativeTap". */
  class Entry(val kind: String, val target: String, val detail: String) {
    override fun toString() = listOf(kind, target, detail).filter { it.isNotEmpty() }.joinToString(" ")
  }

  private val list = mutableListOf<Entry>()

  val entries: List<Entry>
    get() = synchronized(list) { list.toList() }

  /** Returns the entries and clears the log. */
  fun take(): List<Entry> = synchronized(list) { list.toList().also { list.clear() } }

  fun clear() = synchronized(list) { list.clear() }

  /** Records [value] as JSON. */
  fun add(kind: String, target: String, value: Any?) {
    val entry = Entry(kind, target, json(value))
    synchronized(list) { list += entry }
  }

  fun note(text: String) {
    synchronized(list) { list += Entry("note", "", text) }
  }

  /** JSON for what modules hand to JS: null, Unit, strings, numbers, booleans, maps, lists, bundles. */
  fun json(value: Any?): String =
      when (value) {
        null, Unit, JSONObject.NULL -> "null"
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Double -> if (value.isFinite()) JSONObject.numberToString(value) else JSONObject.quote("$value")
        is Float -> json(value.toDouble())
        is Number -> JSONObject.numberToString(value)
        is JSONObject, is JSONArray -> value.toString()
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { json("${it.key}") + ":" + json(it.value) }
        is Bundle -> json(value.keySet().sorted().associateWith { @Suppress("DEPRECATION") value.get(it) })
        is WritableMap -> json(value.toHashMap())
        is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
        is Array<*> -> json(value.asList())
        is IntArray -> json(value.asList())
        is LongArray -> json(value.asList())
        is DoubleArray -> json(value.asList())
        is BooleanArray -> json(value.asList())
        else -> JSONObject.quote(value.toString())
      }
}
