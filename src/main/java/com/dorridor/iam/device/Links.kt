package com.dorridor.iam.device

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The app's own iam:// deep links, and the intent that opens one inside this app.
 */
object Links {
  /** Home. */
  const val HOME = "iam://"

  /** Today's journal. */
  const val JOURNAL_TODAY = "iam://journal?day=today"

  /** The people screen. */
  const val PEOPLE = "iam://people"

  /** Stop, as sent from the widget. */
  const val STOP_FROM_WIDGET = "iam://stop?source=widget"

  /** The timeline. */
  const val TIMELINE = "iam://timeline"

  /** The link to one block. */
  fun block(id: String): String = "iam://block/$id"

  /** The URI as a view intent bound to this app's package, started in a new task. */
  fun intent(context: Context, uri: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
