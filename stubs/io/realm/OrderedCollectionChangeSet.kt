// Stands in for the Realm Java SDK (io.realm) as an in-memory store: what changed in live
// results between two notifications.
package io.realm

/**
 * Deletion ranges index the previous results; insertion and change ranges index the new ones.
 */
class OrderedCollectionChangeSet internal constructor(
        val deletionRanges: Array<Range>,
        val insertionRanges: Array<Range>,
        val changeRanges: Array<Range>) {

    class Range(val startIndex: Int, val length: Int)
}
