/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.evneto.chiyocast

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
