/*
 * Plays a list of audio files one after another on a background thread, using the JLayer Player.
 * Each repeat of the main clip is wrapped in the optional prefix and suffix clips, and the
 * optional end tune plays once at the end. Every play or stop call raises a shared token under the
 * lock, and an older thread checks it between files and quits once it has been superseded. The
 * current player and input stream are stored under the same lock, so stop can close them and cut a
 * clip off mid-play.
 */
package com.lorvator.rmsannouncer.desktop

import java.io.File
import java.io.FileInputStream
import javazoom.jl.player.Player
import kotlin.concurrent.thread

class SequencePlayer {
    @Volatile private var worker: Thread? = null
    @Volatile private var currentPlayer: Player? = null
    @Volatile private var currentInput: FileInputStream? = null
    /**
     * Each play or stop raises this value, and a worker compares it with the value it captured to
     * tell whether it is still the newest request.
     */
    @Volatile private var stopToken: Long = 0
    /**
     * Guarded by lock, and holds the playback threads that a later play or stop will interrupt.
     */
    private val workers = mutableSetOf<Thread>()
    private val lock = Any()
    // The prefix and suffix of the sequence last passed to play, read back by lastClipPath.
    @Volatile private var lastPrefixPath: String = ""
    @Volatile private var lastSuffixPath: String = ""

    fun lastClipPath(isPrefix: Boolean): String = if (isPrefix) lastPrefixPath else lastSuffixPath

    /**
     * Player.play blocks, so closing the player is what ends the clip that is playing now, because
     * the interrupt is only checked between files.
     */
    fun stop() {
        synchronized(lock) {
            stopToken++
            workers.forEach { it.interrupt() }
            workers.clear()
            worker = null
            runCatching { currentPlayer?.close() }
            runCatching { currentInput?.close() }
            currentPlayer = null
            currentInput = null
        }
    }

    fun play(mainPath: String, repeat: Int, prefixPath: String, suffixPath: String, endTunePath: String) {
        lastPrefixPath = prefixPath
        lastSuffixPath = suffixPath
        val myToken = synchronized(lock) {
            stopToken++
            // cancel the previous worker and stop the current player
            workers.forEach { it.interrupt() }
            workers.clear()
            worker = null
            runCatching { currentPlayer?.close() }
            runCatching { currentInput?.close() }
            currentPlayer = null
            currentInput = null
            stopToken
        }
        val playbackThread = thread(start = true, name = "desktop-sequence-player") {
            val playlist = mutableListOf<String>()
            // A repeat of zero or less still plays once. For example, repeat 2 with prefix P, main
            // M, no suffix and end tune E gives P, M, P, M, E.
            repeat(repeat.coerceAtLeast(1)) {
                if (prefixPath.isNotBlank()) playlist.add(prefixPath)
                playlist.add(mainPath)
                if (suffixPath.isNotBlank()) playlist.add(suffixPath)
            }
            if (endTunePath.isNotBlank()) playlist.add(endTunePath)

            for (path in playlist) {
                if (Thread.currentThread().isInterrupted) return@thread
                if (myToken != stopToken) return@thread
                val file = File(path)
                // Missing files are skipped, and runCatching swallows any failure while opening or
                // playing a file, so the next file is still tried.
                if (!file.exists()) continue
                runCatching {
                    val input = FileInputStream(path)
                    val player = runCatching { Player(input) }.onFailure { input.close() }.getOrThrow()
                    synchronized(lock) {
                        // a newer request superseded this one while the file was opening
                        if (myToken != stopToken) {
                            runCatching { player.close() }
                            runCatching { input.close() }
                            return@runCatching
                        }
                        currentInput = input
                        currentPlayer = player
                    }
                    // Blocks until the clip ends or another call closes this player.
                    player.play()
                    synchronized(lock) {
                        runCatching { input.close() }
                        // a newer request may already have stored its own player; those stay
                        if (currentPlayer !== player) return@synchronized
                        currentInput = null
                        currentPlayer = null
                    }
                }
            }
            synchronized(lock) {
                workers.remove(Thread.currentThread())
                if (worker == Thread.currentThread()) worker = null
            }
        }
        // Registered under the lock so that a later play or stop can interrupt this thread.
        synchronized(lock) {
            worker = playbackThread
            workers.add(playbackThread)
        }
    }
}
