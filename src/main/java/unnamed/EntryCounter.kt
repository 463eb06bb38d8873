// A mutable count of the playlist entries read so far.
package unnamed

class EntryCounter {
    var count = 0
}
