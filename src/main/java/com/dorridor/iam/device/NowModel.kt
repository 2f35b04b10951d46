package com.dorridor.iam.device

import org.json.JSONObject

/**
 * The block being tracked, parsed out of JSON handed over from the JS side.
 * [parse] gives null for blank or malformed input, or when the name or start time is missing.
 */
data class NowModel(
  val name: String,
  val line: String,
  val startedAt: Long,
  val blockId: String,
) {
  companion object {
    fun parse(raw: String?): NowModel? {
      if (raw.isNullOrBlank()) return null
      return try {
        val o = JSONObject(raw)
        val name = o.optString("name", "").trim()
        val startedAt = o.optLong("startedAt", 0L)
        // A startedAt of zero is the optLong default, so it counts as missing. line and blockId
        // fall back to empty strings, so blockId may be blank.
        if (name.isEmpty() || startedAt <= 0L) null
        else NowModel(
          name = name,
          line = o.optString("line", ""),
          startedAt = startedAt,
          blockId = o.optString("blockId", ""),
        )
      } catch (_: Exception) {
        // Input that isn't a JSON object lands here.
        null
      }
    }
  }
}
