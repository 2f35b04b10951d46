package com.dorridor.iam.device

/**
 * Derives a web link to the playing item from the session metadata: an http(s) media uri as is, a YouTube
 * video id for YouTube and YouTube Music, or a Spotify track or episode uri.
 */
object MediaLinks {
  private val YOUTUBE_ID = Regex("^[A-Za-z0-9_-]{11}$")
  private val SPOTIFY_URI = Regex("^spotify:(track|episode):([0-9A-Za-z]{22})$")

  fun url(pkg: String, mediaId: String?, mediaUri: String?): String? {
    // An http(s) uri wins over any media id.
    if (mediaUri != null && (mediaUri.startsWith("https://") || mediaUri.startsWith("http://"))) {
      return mediaUri
    }
    // Only the two YouTube packages turn an 11-character id into a link.
    if (mediaId != null && YOUTUBE_ID.matches(mediaId)) {
      if (pkg == "com.google.android.youtube") return "https://www.youtube.com/watch?v=$mediaId"
      if (pkg == "com.google.android.apps.youtube.music") return "https://music.youtube.com/watch?v=$mediaId"
    }
    if (pkg == "com.spotify.music") {
      // The media id is tried before the uri; neither matching gives no link.
      val match = SPOTIFY_URI.find(mediaId ?: mediaUri ?: "") ?: return null
      val (kind, id) = match.destructured
      return "https://open.spotify.com/$kind/$id"
    }
    return null
  }
}
