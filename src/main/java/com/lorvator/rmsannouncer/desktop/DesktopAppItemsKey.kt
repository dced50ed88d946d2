/*
 * Turns a list index into a key by applying the wrapped key function to that item.
 */
package com.lorvator.rmsannouncer.desktop

class DesktopAppItemsKey(

    private val key: (Any?) -> Any,
    private val items: List<Any?>

) : (Int) -> Any {

    override fun invoke(index: Int): Any {

        return key(
            items[index]
        )
    }
}
