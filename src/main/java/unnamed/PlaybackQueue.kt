// The process-wide play queue: screens fill it before starting the player, which plays from it.
package unnamed

object PlaybackQueue {
    var items: List<PlaybackItem> = emptyList()
        private set
    var index = 0
        private set

    /** Replaces the queue; the position goes back to the first item until [start] is called. */
    fun set(items: List<PlaybackItem>) {
        this.items = items.toList()
        index = 0
    }

    /** Sets the position the player starts at. */
    fun start(index: Int) {
        this.index = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    }

    fun current(): PlaybackItem? = items.getOrNull(index)

    /** Moves to the next item and returns it; null and no move at the end. */
    fun next(): PlaybackItem? {
        if (index + 1 >= items.size) return null
        index++
        return current()
    }

    /** Moves to the previous item and returns it; null and no move at the start. */
    fun previous(): PlaybackItem? {
        if (index <= 0 || items.isEmpty()) return null
        index--
        return current()
    }
}
