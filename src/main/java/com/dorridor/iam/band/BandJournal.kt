package com.dorridor.iam.band

import android.content.Context
import android.util.Base64
import java.io.File

/**
 * Raw band packets, spooled to a text file, one line per packet:
 * kind, timestamp and the Base64 bytes.
 *
 * Every method is synchronized on this object. take() hands out only the
 * first [safeLength] bytes; the rest stays on disk for the next take.
 */
internal object BandJournal {

    private const val DIR = "iam/band"
    private const val NAME = "packets.txt"

    // First byte of the event frames that open and close a recording bracket.
    private const val START = 0x01.toByte()
    private const val STOP = 0x02.toByte()

    // Past this size the journal file is dropped rather than grown.
    private const val MAX_BYTES = 16L * 1024 * 1024

    @Volatile
    var listener: (() -> Unit)? = null

    // Byte length of the journal that take() may hand over: the file length as
    // of the last append made outside an open bracket. -1 means not yet
    // recovered in this process.
    private var safeLength = -1L
    private var recording = false

    private fun file(context: Context) = File(File(context.filesDir, DIR), NAME)

    @Synchronized
    fun recover(context: Context) {
        // Recovery runs once per process; every later call returns here.
        if (safeLength >= 0) return
        val file = file(context)
        if (file.exists() && file.length() > 0) {
            // Close whatever the previous process left behind with a 'd' line.
            file.appendText("d ${System.currentTimeMillis()} \n")
        }
        recording = false
        // After recovery the whole file, including any closing 'd' line, may be taken.
        safeLength = if (file.exists()) file.length() else 0
    }

    @Synchronized
    fun append(context: Context, kind: Char, at: Long, bytes: ByteArray?) {
        recover(context)
        val file = file(context)
        file.parentFile?.mkdirs()
        // Checked before writing. An oversized file is dropped with any half-open bracket, and
        // safeLength goes to 0 because old offsets no longer apply.
        if (file.exists() && file.length() > MAX_BYTES) {
            file.delete()
            safeLength = 0
        }
        // NO_WRAP keeps each packet on one line. Null or empty bytes leave an empty third field
        // after the trailing space.
        file.appendText("$kind $at ${if (bytes == null || bytes.isEmpty()) "" else Base64.encodeToString(bytes, Base64.NO_WRAP)}\n")
        when {
            // Only 'e' frames whose first byte is START or STOP open or close a bracket; other
            // frames leave the state unchanged.
            kind == 'e' && bytes != null && bytes.isNotEmpty() && bytes[0] == START -> recording = true
            kind == 'e' && bytes != null && bytes.isNotEmpty() && bytes[0] == STOP -> recording = false
            kind == 'd' -> recording = false // a 'd' line ends any open bracket
        }
        // Inside a bracket, safeLength stays where it was before the bracket opened. For example,
        // with 100 bytes safe, a START line taking the file to 140 leaves it at 100 until a STOP
        // line ends at, say, 200.
        if (!recording) safeLength = file.length()
    }

    @Synchronized fun recording(): Boolean = recording

    /**
     * Returns the journal's first [safeLength] bytes and removes them from
     * disk; the bytes after them stay for the next take.
     */
    @Synchronized
    fun take(context: Context): String {
        recover(context)
        val file = file(context)
        if (!file.exists() || safeLength <= 0) return ""
        val bytes = file.readBytes()
        // Clamped in case the file is shorter than safeLength. safeLength always falls just after
        // a whole line, so the cut never splits one.
        val cut = safeLength.coerceAtMost(bytes.size.toLong()).toInt()
        val rest = bytes.copyOfRange(cut, bytes.size)
        // The remainder goes to a temp file and is renamed over the journal. If the rename fails,
        // the journal is overwritten in place.
        val tmp = File(file.parentFile, "$NAME.tmp")
        tmp.writeBytes(rest)
        if (!tmp.renameTo(file)) file.writeBytes(rest)
        // Inside an open bracket nothing of the remainder is safe yet.
        safeLength = if (recording) 0 else rest.size.toLong()
        return String(bytes, 0, cut, Charsets.US_ASCII)
    }

    @Synchronized
    fun clear(context: Context) {
        file(context).delete()
        recording = false
        safeLength = 0
    }
}
