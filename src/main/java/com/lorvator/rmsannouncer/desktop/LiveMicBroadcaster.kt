/*
 * Captures 16-bit mono 44.1 kHz microphone audio and plays it straight back through a speaker line
 * on a background thread, optionally silencing quiet samples, while publishing an RMS loudness
 * from 0 to 1. start opens and starts both lines, then the worker loops read, gate, measure and
 * write until isRunning turns false. stop clears that flag, interrupts the worker and closes both
 * lines, and it also runs when start fails. The fields are volatile because the worker thread and
 * callers share them.
 */
package com.lorvator.rmsannouncer.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sqrt

internal class LiveMicBroadcaster {
    @Volatile
    var isRunning: Boolean = false
        private set

    @Volatile
    private var level: Float = 0f

    @Volatile
    private var worker: Thread? = null
    @Volatile
    private var targetLine: TargetDataLine? = null
    @Volatile
    private var sourceLine: SourceDataLine? = null

    fun level(): Float = level

    fun start(noiseSuppression: Boolean): Result<Unit> {
        // A repeated start while running returns success without reopening, so its
        // noiseSuppression argument is ignored.
        if (isRunning) return Result.success(Unit)
        return runCatching {
            val format = AudioFormat(44100f, 16, 1, true, false)
            val targetInfo = DataLine.Info(TargetDataLine::class.java, format)
            val sourceInfo = DataLine.Info(SourceDataLine::class.java, format)
            check(AudioSystem.isLineSupported(targetInfo) && AudioSystem.isLineSupported(sourceInfo)) {
                "Microphone or speaker line not supported."
            }

            val target = AudioSystem.getLine(targetInfo) as TargetDataLine
            val source = AudioSystem.getLine(sourceInfo) as SourceDataLine
            // Lines are stored before opening so that, if open or start throws, stop can still
            // close them.
            targetLine = target
            sourceLine = source

            target.open(format)
            source.open(format)
            target.start()
            source.start()

            isRunning = true

            worker = thread(name = "desktop-live-mic") {
                val buffer = ByteArray(2048)
                while (isRunning && !Thread.currentThread().isInterrupted) {
                    val read = target.read(buffer, 0, buffer.size)
                    // A non-positive read skips gating, level and playback for that pass.
                    if (read <= 0) continue

                    if (noiseSuppression) {
                        applyNoiseGate(buffer, read)
                    }
                    // The level is measured after gating, so gated samples count as silence.
                    level = calculateLevel(buffer, read)
                    source.write(buffer, 0, read)
                }
            }
        }.onFailure {
            stop()
        }
    }

    fun stop() {
        isRunning = false
        worker?.interrupt()
        worker = null
        runCatching {
            targetLine?.stop()
            targetLine?.close()
        }
        runCatching {
            // drain lets already queued playback finish before the line stops.
            sourceLine?.drain()
            sourceLine?.stop()
            sourceLine?.close()
        }
        level = 0f
    }

    // Silences 16-bit little-endian samples whose amplitude is below the gate threshold.
    private fun applyNoiseGate(buffer: ByteArray, length: Int) {
        // Pairs of bytes are walked, so an odd trailing byte is skipped: a length of 5 visits
        // indices 0 and 2.
        for (index in 0 until length - 1 step 2) {
            // The high byte keeps its sign and the low byte is masked, so bytes 0x00 and 0xFF give
            // -256.
            val sample = ((buffer[index + 1].toInt() shl 8) or (buffer[index].toInt() and 0xFF)).toShort().toInt()
            if (abs(sample) < 1200) {
                buffer[index] = 0
                buffer[index + 1] = 0
            }
        }
    }

    private fun calculateLevel(buffer: ByteArray, length: Int): Float {
        var sum = 0.0
        var count = 0
        for (index in 0 until length - 1 step 2) {
            val sample = ((buffer[index + 1].toInt() shl 8) or (buffer[index].toInt() and 0xFF)).toShort().toInt()
            sum += sample.toDouble() * sample
            count++
        }
        // A count of 0 happens when fewer than two bytes were read.
        if (count == 0) return 0f
        val rms = sqrt(sum / count)
        // Full scale is 32768, so an RMS of 16384 gives 0.5.
        return (rms / 32768.0).toFloat().coerceIn(0f, 1f)
    }
}
