// One release offered by the update server: version code, name, download address, SHA-256 of the file and notes.
package unnamed

data class ReleaseInfo(val code: Long, val name: String, val url: String, val sha256: String, val notes: String)
