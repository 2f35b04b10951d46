package com.dorridor.iam.device

/**
 * What the active media session is playing now.
 *
 * @param positionMs the playback position, null if unknown
 * @param durationMs the length of the item, null if unknown
 * @param mediaId the media id from the metadata, null if none
 * @param uri the media uri from the metadata, null if none
 * @param playing whether the session is playing
 */
data class MediaNow(
  val pkg: String,
  val title: String,
  val artist: String?,
  val positionMs: Long?,
  val durationMs: Long?,
  val mediaId: String?,
  val uri: String?,
  val playing: Boolean,
) {

  /** This item as a seen entry. The id is the media id if present, else the title and artist. */
  fun seen() = Seen(
    kind = "media",
    title = title,
    detail = artist,
    url = MediaLinks.url(pkg, mediaId, uri),
    key = mediaId ?: "$title\u0000${artist.orEmpty()}",
    positionMs = positionMs,
  )
}
