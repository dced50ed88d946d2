package com.lorvator.rmsannouncer.desktop

import androidx.compose.runtime.MutableState

/**
 * A MutableState that reads through a getter and writes through a setter, so the pieces written
 * against state holders work on DesktopApp's own state. Without a setter, writes change nothing.
 */
internal class LambdaMutableState<T>(

    private val read: () -> T,
    private val write: (T) -> Unit = {}

) : MutableState<T> {

    // Nothing is cached: each read calls the getter and each write calls the setter.
    override var value: T
        get() = read()
        set(value) = write(value)

    override fun component1(): T = value

    override fun component2(): (T) -> Unit = write
}
