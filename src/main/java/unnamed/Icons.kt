// The icon ids the screens use, each a drawable in res/drawable (IconRes is the same holder).
package unnamed

import com.zalriria.app.R

/**
 * Code written against IconRes reads the same fields.
 */
typealias IconRes = Icons

object Icons {
    /**
     * Each value is a generated resource int, so renaming or removing a drawable file breaks its
     * line at compile time.
     */
    @JvmField val back = R.drawable.ic_back
    @JvmField val search = R.drawable.ic_search
    @JvmField val live = R.drawable.ic_live
    @JvmField val sun = R.drawable.ic_sun
    @JvmField val moon = R.drawable.ic_moon
    @JvmField val account = R.drawable.ic_account
    @JvmField val settings = R.drawable.ic_settings
    @JvmField val play = R.drawable.ic_play
    @JvmField val movie = R.drawable.ic_movie
    @JvmField val series = R.drawable.ic_series
    @JvmField val catchup = R.drawable.ic_catchup
    @JvmField val language = R.drawable.ic_language
    @JvmField val accounts = R.drawable.ic_accounts
    @JvmField val refresh = R.drawable.ic_refresh
    @JvmField val palette = R.drawable.ic_palette
    @JvmField val darkMode = R.drawable.ic_dark_mode
    @JvmField val page = R.drawable.ic_page
    @JvmField val guide = R.drawable.ic_guide
    @JvmField val lock = R.drawable.ic_lock
    @JvmField val history = R.drawable.ic_history
    @JvmField val groups = R.drawable.ic_groups
    @JvmField val player = R.drawable.ic_player
    @JvmField val aspect = R.drawable.ic_aspect
    @JvmField val people = R.drawable.ic_people
    @JvmField val picture = R.drawable.ic_picture
    @JvmField val banners = R.drawable.ic_banners
    @JvmField val update = R.drawable.ic_update
    @JvmField val licence = R.drawable.ic_licence
    /**
     * Every entry here must have a matching file in res/drawable.
     */
    @JvmField val add = R.drawable.ic_add
}
