package com.dorridor.iam.device

object MeetingScreenReader {
    /** One read of a call's window: whether a caption region was found, and its last entries. */
    class Read(val region: Boolean, val entries: List<CaptionEntryRead>)
}
