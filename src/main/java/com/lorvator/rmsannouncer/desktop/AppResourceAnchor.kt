/*
 * Declares an empty internal singleton object with no members.
 */
package com.lorvator.rmsannouncer.desktop

internal object AppResourceAnchor
