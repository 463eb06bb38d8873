// The fixed outside addresses the app calls, as settings: they default to today's addresses, and the start and the
// tests point them at the stand-ins in stubs/.
package unnamed

object Endpoints {
    @JvmField var tvSetup = "https://tv-setup.example"
    @JvmField var tmdbApi = "https://api.themoviedb.org"
    @JvmField var tmdbImage = "https://image.tmdb.org"
    @JvmField var wikipedia = "https://en.wikipedia.org"
    @JvmField var subdlApi = "https://api.subdl.com"
    @JvmField var subdlCdn = "https://dl.subdl.com"
    @JvmField var licence = "https://player.example"
    @JvmField var updates = "https://updates.example"
}
