// One row of the watched history: the progress key, the item and the fraction watched.
package unnamed

typealias WatchEntry = WatchedItem
typealias HistoryEntry = WatchedItem

data class WatchedItem(val key: String, val item: Programme, val done: Float)
