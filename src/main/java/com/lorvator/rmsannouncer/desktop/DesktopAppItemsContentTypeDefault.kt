/*
 * Content-type function that ignores its item and always returns null.
 */
package com.lorvator.rmsannouncer.desktop

object DesktopAppItemsContentTypeDefault : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
