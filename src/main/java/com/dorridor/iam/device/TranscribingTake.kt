/*
 * Captures 16 kHz mono 16-bit PCM from the microphone once and sends it two ways. A reader thread
 * encodes each chunk to AAC into an MPEG-4 file, and also queues a copy for a feeder thread that
 * writes it into a pipe read by an on-device speech recognizer. Each recognizer session that ends
 * or fails is restarted on a new pipe one second later through the handler, up to a cap on
 * consecutive failures that resets whenever words arrive. start must succeed before stop; stop
 * flushes the encoder, and results that arrive after it are also saved through InPersonStore.
 */
package com.dorridor.iam.device

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.File
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Records and transcribes in one take. The mic feeds both an AAC→mp4 encode (the
 * recording) and an on-device recognizer that listens through a pipe, which is reopened
 * each time the recognizer is (re)started.
 */
class TranscribingTake(
    private val context: Context,
    private val handler: Handler,
) : MeetingTake {

    private var record: AudioRecord? = null
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Track index from addTrack; it stays -1 until the encoder reports its output format.
     */
    private var track = -1
    /**
     * True only while the muxer is started; samples are written only then.
     */
    private var muxing = false
    @Volatile private var running = false

    private var pipeIn: ParcelFileDescriptor? = null
    /**
     * Volatile because the feeder thread reads it while listen and closePipe replace it.
     */
    @Volatile private var pipeOut: OutputStream? = null
    /**
     * Bounded to 64 chunks, and offer drops a chunk when the queue is full, so the recording never
     * waits on recognition.
     */
    private val queue = ArrayBlockingQueue<ByteArray>(64)
    private var reader: Thread? = null
    private var feeder: Thread? = null
    /**
     * Unlike running, this stays true after stop, so late recognizer callbacks do not restart
     * listening and add saves the transcript.
     */
    private var stopped = false
    private var outName: String? = null

    private var recognizer: SpeechRecognizer? = null
    private var language = "en-IN"
    /**
     * Restarts since the last recognized words or clean session end; compared against MAX_FAILS.
     */
    private var fails = 0
    private val text = StringBuilder()

    override fun start(out: File, onLimit: () -> Unit): Boolean {
        val bufSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive size means the device rejects this rate and format, so start fails before
        // touching the mic.
        if (bufSize <= 0) return false
        val rec = try {
            // The buffer is at least twice the minimum and at least 8 chunks (16384 bytes).
            AudioRecord(
                MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(bufSize * 2, CHUNK * 8),
            )
        } catch (_: Exception) { return false }
        // On any failure here the mic, codec and muxer are released, and no fields are set, so
        // start leaves no state behind.
        try {
            check(rec.state == AudioRecord.STATE_INITIALIZED) { "record" }
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); start()
            }
            // The muxer is created here but only started in drain, once the encoder's output
            // format is known.
            muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            rec.startRecording()
            check(rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "mic" }
        } catch (_: Exception) {
            runCatching { rec.release() }
            releaseCodec()
            return false
        }
        record = rec
        outName = out.nameWithoutExtension
        running = true
        reader = Thread({ readLoop(rec, onLimit) }, "iam-meeting-audio").also { it.start() }
        feeder = Thread({ feedLoop() }, "iam-meeting-words").also { it.start() }
        // listen must come after running is set, or it returns at once.
        listen()
        return true
    }

    /** The only place audio is read; stops once the track limit is reached. */
    private fun readLoop(rec: AudioRecord, onLimit: () -> Unit) {
        // This buffer is reused each read, which is why a trimmed copy is queued.
        val buf = ByteArray(CHUNK)
        var bytesIn = 0L
        while (running) {
            val n = rec.read(buf, 0, buf.size)
            if (n <= 0) continue
            // The timestamp is the chunk start: bytes / 2 gives samples, then × 1,000,000 / RATE
            // gives µs; e.g. 32000 bytes in → 16000 samples → 1,000,000 µs.
            encode(buf, n, bytesIn / 2 * 1_000_000L / RATE)
            bytesIn += n
            queue.offer(buf.copyOf(n))
            // Two hours of 16 kHz mono 16-bit PCM.
            if (bytesIn >= 230_400_000L) {
                // Only this loop ends here; running stays true, so the feeder keeps polling until
                // stop is called.
                handler.post(onLimit)
                break
            }
        }
    }

    private fun feedLoop() {
        while (running) {
            // The timeout lets the loop see running turn false within 200 ms.
            val c = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
            // pipeOut is null between sessions, so those chunks are dropped.
            try { pipeOut?.write(c) } catch (_: Exception) { /* the encode goes on even if the pipe fails */ }
        }
    }

    private fun encode(buf: ByteArray, n: Int, ptsUs: Long) {
        val c = codec ?: return
        // Waits at most 10 ms for an input buffer; output is drained either way.
        val inIdx = c.dequeueInputBuffer(10_000)
        if (inIdx >= 0) {
            c.getInputBuffer(inIdx)?.apply { clear(); put(buf, 0, n) } ?: return
            c.queueInputBuffer(inIdx, 0, n, ptsUs, 0)
        }
        drain(false)
    }

    /**
     * While recording this polls without waiting; at end of stream each try waits 10 ms and up to
     * 50 empty tries, about 500 ms, are allowed before giving up.
     */
    private fun drain(endOfStream: Boolean) {
        val c = codec ?: return
        val m = muxer ?: return
        val info = MediaCodec.BufferInfo()
        var empty = 0
        while (true) {
            val idx = c.dequeueOutputBuffer(info, if (endOfStream) 10_000 else 0)
            when {
                idx == MediaCodec.INFO_TRY_AGAIN_LATER -> if (endOfStream && ++empty < 50) continue else return
                // The track is added and the muxer started once, on the first format change.
                idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> if (!muxing) {
                    track = m.addTrack(c.outputFormat); m.start(); muxing = true
                }
                idx >= 0 -> {
                    c.getOutputBuffer(idx)?.let { buf ->
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        // Output produced before the muxer started is discarded.
                        if (info.size > 0 && muxing) {
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            m.writeSampleData(track, buf, info)
                        }
                    }
                    c.releaseOutputBuffer(idx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    /** (Re)start the recognizer on a fresh pipe. */
    private fun listen() {
        // Does nothing after stop or before start.
        if (stopped || !running) return
        // Closing the old pipe ends the previous session's audio input.
        closePipe()
        // The recognizer is created once and reused; if creation fails, transcription is abandoned
        // without a retry.
        val rec = recognizer ?: runCatching {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context).also {
                it.setRecognitionListener(words); recognizer = it
            }
        }.getOrElse { return }
        val pipe = runCatching { ParcelFileDescriptor.createPipe() }.getOrElse { return }
        pipeIn = pipe[0]
        pipeOut = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
        // Cleared so the new session starts on fresh audio instead of a backlog.
        queue.clear()
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE)
            .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
        // A failed start is handled like a recognizer error.
        try { rec.startListening(intent) } catch (_: Exception) { again() }
    }

    private fun again() {
        if (stopped || !running) return
        // After MAX_FAILS (5) consecutive restarts without words, listening stops for the rest of
        // the take.
        if (++fails <= MAX_FAILS) handler.postDelayed({ listen() }, 1_000)
    }

    private val words = object : RecognitionListener {
        override fun onSegmentResults(results: Bundle) = add(results)
        // A clean session end counts as success, so the counter resets before restarting.
        override fun onEndOfSegmentedSession() { fails = 0; again() }
        override fun onResults(results: Bundle?) { add(results); again() }
        override fun onError(error: Int) {
            // Falls back once to the device locale; later language errors only retry.
            if ((error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                    error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) && language == "en-IN") {
                language = Locale.getDefault().toLanguageTag()
            }
            again()
        }
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * Keeps only the top hypothesis; null, missing or blank results are ignored.
     */
    private fun add(results: Bundle?) {
        val words = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: return
        fails = 0
        if (text.isNotEmpty()) text.append(' ')
        text.append(words)
        // After stop, each late result rewrites the full transcript under the recording's file
        // name without extension.
        if (stopped) outName?.let { InPersonStore.setTranscript(context, it, text.toString()) }
    }

    /**
     * Returns null when nothing was recognized.
     */
    override fun transcript(): String? = text.toString().trim().takeIf { it.isNotEmpty() }

    override fun stop(atLimit: Boolean): Boolean {
        // Clearing running ends both loops; the joins are bounded so stop cannot hang on them.
        running = false
        stopped = true
        runCatching { reader?.join(2_000) }
        runCatching { feeder?.join(1_000) }
        val rec = record
        record = null
        // The mic is stopped only after the reader has been joined, so no read is in progress.
        runCatching { rec?.stop() }
        runCatching { rec?.release() }
        var finished = false
        codec?.let { c ->
            runCatching {
                // An empty buffer flagged end of stream makes the encoder flush its remaining
                // output for drain to write.
                val inIdx = c.dequeueInputBuffer(10_000)
                if (inIdx >= 0) c.queueInputBuffer(inIdx, 0, 0, 0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(true)
                // Read before releaseCodec clears muxing; true means the muxer received a track,
                // and so the file holds audio.
                finished = muxing
            }
        }
        releaseCodec()
        closePipe()
        val oldRecognizer = recognizer
        // Clearing the field means any later listen would create a new recognizer.
        recognizer = null
        // Let trailing results land before the recognizer is destroyed.
        handler.postDelayed({ runCatching { oldRecognizer?.destroy() } }, 4_000)
        return finished
    }

    private fun closePipe() {
        // Closing the write end gives the recognizer end of input.
        runCatching { pipeOut?.close() }; pipeOut = null
        runCatching { pipeIn?.close() }; pipeIn = null
    }

    private fun releaseCodec() {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        // The muxer is stopped only if it was started.
        runCatching { if (muxing) muxer?.stop() }
        runCatching { muxer?.release() }
        muxer = null
        muxing = false
    }

    private companion object {
        const val RATE = 16_000
        const val CHUNK = 2048
        const val MAX_FAILS = 5
    }
}
