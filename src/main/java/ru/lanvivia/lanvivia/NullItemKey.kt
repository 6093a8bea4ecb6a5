/*
 * Function that returns null as the key for every item.
 */
package ru.lanvivia.lanvivia

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
