// Stand-in for the glasses' device kit (which cannot be had), written for this project: the
// implementation GlassesBridge loads by name. A session that connects at once, a shown card whose
// actions the wearer can pick (pick), and a capture that records a second of silence to a WAV file.
package com.dorridor.iam.glasses

import android.app.Activity
import android.content.Context
import com.dorridor.iam.glance.GlassesBridge
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

class MetaGlasses(private val context: Context) : GlassesBridge {
  @Volatile private var registered = false
  @Volatile private var connected = false
  private var card: JSONObject? = null
  private var onAction: ((String) -> Unit)? = null

  override fun status(): String =
      JSONObject().put("builtIn", true).put("registered", registered).put("connected", connected).toString()

  override fun connect(activity: Activity) {
    registered = true
    connected = true
  }

  /** Shows a card `{"title":…, "actions":[{"id":…}, …]}` while connected. */
  override fun show(cardJson: String, onAction: (String) -> Unit, done: (Boolean) -> Unit) {
    val shown = runCatching { JSONObject(cardJson) }.getOrNull()
    if (!connected || shown == null) return done(false)
    card = shown
    this.onAction = onAction
    done(true)
  }

  /** The wearer picks action [id] on the shown card; false when the card has no such action. */
  fun pick(id: String): Boolean {
    val actions = card?.optJSONArray("actions") ?: return false
    val found = (0 until actions.length()).any { actions.optJSONObject(it)?.optString("id") == id }
    if (found) onAction?.invoke(id)
    return found
  }

  /** Records one second of 16 kHz mono silence; hands back its path, or null when not connected. */
  override fun capture(activity: Activity, done: (audioPath: String?) -> Unit) {
    if (!connected) return done(null)
    val samples = 16_000
    val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    val file = File(File(context.cacheDir, "glasses"), "note-${System.currentTimeMillis()}.wav")
    file.parentFile?.mkdirs()
    file.writeBytes(wav.array())
    done(file.path)
  }

  override fun close() {
    connected = false
    card = null
    onAction = null
  }
}
