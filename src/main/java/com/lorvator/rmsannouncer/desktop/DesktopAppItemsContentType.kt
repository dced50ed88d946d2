/*
 * Turns a list index into a content type by applying the wrapped function to that list item.
 */
package com.lorvator.rmsannouncer.desktop

class DesktopAppItemsContentType(

    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>

) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {

        return contentType(
            items[index]
        )
    }
}
