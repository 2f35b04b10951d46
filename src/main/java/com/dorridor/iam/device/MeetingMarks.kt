package com.dorridor.iam.device

/**
 * The three marks a capture can carry, and the names they are shown with.
 */
object MeetingMarks {
    val KINDS = listOf("highlight", "decision", "task")

    /**
     * Any kind other than highlight or decision, "task" included, is named Action.
     */
    fun name(kind: String): String = when (kind) {
        "highlight" -> "Highlight"
        "decision" -> "Decision"
        else -> "Action"
    }
}
