/*
 * Builds the TV home screen entirely in code and keeps it in step with the player's library.
 * onResume checks a chain of gates in order: welcome, disclaimer, account and optional lock. Once
 * they pass, showHomeSections runs the catalogue queries on IO, and applyHomeContent fills the
 * tile counts, the shelves and the featured banner. buildLayout rebuilds the tree only when the
 * key from currentKey changes. That rebuild replaces every lateinit view field, so it must be
 * followed by a content load. The banner rotates on a timer through featuredItems, and banner and
 * movie cards share metadataCache, filled by resolveMetadata.
 */
package com.zalriria.app.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextClock
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import unnamed.PlaylistSource
import unnamed.ContentType
import unnamed.HostActivity
import unnamed.Icons
import unnamed.Localizer
import unnamed.InitialsDrawable
import unnamed.SeriesInfo
import unnamed.StreamItem
import unnamed.TitleParser
import unnamed.TmdbClient
import unnamed.PosterCard
import unnamed.WatchEntry
import unnamed.addFocusScale
import unnamed.app
import unnamed.applyBackground
import unnamed.button
import unnamed.dp
import unnamed.horizontalLayout
import unnamed.label
import unnamed.linearParams
import unnamed.loadArtwork
import unnamed.palette
import unnamed.PinPrompts
import unnamed.roundedBackground
import unnamed.selectableBackground
import unnamed.OliveUi
import unnamed.PlaybackDialogs
import unnamed.toolbarItem
import unnamed.verticalLayout
import java.io.File

/**
 * The TV home screen:
 * a header (logo, quick links and clock), a big featured banner, a grid of
 * section tiles, and a set of horizontally scrolling shelves fed by the player's own library.
 */
class HomeActivity : HostActivity() {

    /**
     * Assigned by buildLayout, which runs from onResume rather than onCreate. The rotation loop
     * therefore checks isInitialized before reading scrollY.
     */
    private lateinit var scroll: ScrollView
    /**
     * The banner views are recreated on every buildLayout; showBanner and bindBanner write into
     * whichever instances are current.
     */
    private lateinit var banner: ImageView
    private lateinit var bannerKicker: TextView
    private lateinit var bannerName: TextView
    private lateinit var bannerStory: TextView
    private lateinit var bannerFacts: TextView
    private lateinit var listButton: TextView
    /**
     * Both lists are in tile order: Live TV, Movies, Series, Catch Up. applyHomeContent writes
     * counts by index 0..3 and focuses tiles[0] when nothing has focus.
     */
    private lateinit var tiles: List<LinearLayout>
    private lateinit var counts: List<TextView>
    /**
     * The item shown on the banner. buildLayout resets it to null, and Watch Now opens AddActivity
     * while it is null. showBanner's lookup compares against it to drop results for a banner that
     * has moved on.
     */
    private var featured: StreamItem? = null
    /**
     * Only ever incremented; the item is picked modulo the pool size. Example: with 6 featured
     * items, index 7 gives 7 % 6 = 1, the second item.
     */
    private var rotationIndex = 0
    /**
     * Set on every showHomeSections call, so the Live guide is auto-opened at most once per
     * instance of this activity.
     */
    private var liveAutoOpened = false
    /**
     * True while a welcome, disclaimer or unlock prompt is open. Repeated onResume calls then do
     * not stack a second prompt; each prompt's callback clears it.
     */
    private var actionPending = false
    /**
     * The metadata lookup for the current banner item. It is cancelled whenever showBanner selects
     * another item.
     */
    private var bannerJob: Job? = null
    /**
     * The rotation pool, replaced on each applyHomeContent.
     */
    private var featuredItems: List<StreamItem> = emptyList()
    // The settings key this View tree was built under; onResume rebuilds when it changes.
    private var layoutKey = ""
    /**
     * Keyed by "type:year:title" and written only by resolveMetadata. It lives as long as the
     * activity and survives buildLayout, so a rebuild does not repeat lookups.
     */
    private val metadataCache = HashMap<String, SeriesInfo>()

    // Limits how many cards resolve their metadata at the same time.
    private val requestLimiter = Semaphore(3)

    /**
     * Recreated by each buildLayout, so their lastKey starts empty again and the next
     * applyHomeContent always renders them.
     */
    private lateinit var channelShelf: Shelf
    private lateinit var watchShelf: Shelf
    private lateinit var listShelf: Shelf
    private lateinit var movieShelf: Shelf
    private lateinit var showShelf: Shelf

    /**
     * Owns a title label and a horizontally scrolling card row appended to the given page. Both
     * stay GONE until renderItems finds items or an empty message to show.
     */
    private inner class Shelf(layout: LinearLayout, title: String) {
        val title=label(title,16f,bold=true)
        private val cardRow=horizontalLayout()
        val scroller=HorizontalScrollView(this@HomeActivity)
        private var lastKey:String?=null

        init {
            // Clipping is off and padding added so anything drawn past a card's bounds stays
            // visible instead of being cut at the row edge.
            cardRow.clipChildren=false
            cardRow.clipToPadding=false
            cardRow.setPadding(dp(4),dp(8),dp(4),dp(6))
            scroller.isHorizontalScrollBarEnabled=false
            scroller.clipChildren=false
            scroller.addView(cardRow)
            // Starting hidden keeps a shelf that has no data yet from taking space on the page.
            this.title.visibility=View.GONE
            scroller.visibility=View.GONE
            layout.addView(this.title,linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(12)})
            layout.addView(scroller,linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        /**
         * Rebuilds the row only when the fingerprint changes; the fingerprint is each item's key
         * joined with newlines. A stable key lets a repeated load keep the existing views and
         * focus untouched. When items is empty and empty is non-empty, the message appears as a
         * single rounded label. When both are empty, title and row are GONE.
         */
        fun <T> renderItems(items:List<T>,key:(T)->String,empty:String="",build:(T)->Pair<View,LinearLayout.LayoutParams>){
            val fingerprint=items.joinToString("\n",transform=key)
            // lastKey starts null, so the first call always renders, even for an empty list whose
            // fingerprint is "".
            if(fingerprint==lastKey) return
            lastKey=fingerprint
            // Remember which card held focus so it can be handed back to the card at the
            // same index (clamped to the new count) after the rebuild.
            val oldChildren=cardRow.childCount
            var focusedIndex=-1
            for(i in 0 until oldChildren) if(cardRow.getChildAt(i).hasFocus()){focusedIndex=i;break}
            cardRow.removeAllViews()
            // The shelf is visible if it has cards or an empty message to show.
            val visible=items.isNotEmpty()||empty.isNotEmpty()
            val state=if(visible)View.VISIBLE else View.GONE
            title.visibility=state
            scroller.visibility=state
            if(items.isEmpty()&&empty.isNotEmpty())cardRow.addView(label(empty,13f,palette.muted).apply{background=roundedBackground(palette.surface,12);setPadding(dp(16),dp(12),dp(16),dp(12))})
            items.forEach{
                val(child,cardParams)=build(it)
                cardRow.addView(child,cardParams.apply{marginEnd=dp(12)})
            }
            // Focus goes back to the same position, clamped to the new row. Example: focus on card
            // 4 and 3 new cards gives index 2. An empty row makes the index -1, and getChildAt
            // then returns null, hence the safe call.
            if(focusedIndex>=0){
                val target=cardRow.getChildAt(focusedIndex.coerceAtMost(cardRow.childCount-1))
                target?.requestFocus()
            }
        }
    }

    /**
     * Only starts the banner rotation loop; the layout itself is first built by onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rotate the featured banner while the screen is resumed and scrolled to the top.
        lifecycleScope.launch {
            // The loop is cancelled when the activity leaves RESUMED and restarted on return, so
            // each resume waits a full interval before the first rotation.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while(true){
                    // A slower rotation, 14 s instead of 9 s, when the app reports a low-end
                    // device.
                    delay(if(app.lowMemory) 14000L else 9000L)
                    // Rotation needs the setting on, at least two items, a built layout and the
                    // page at its very top. It never changes the banner while the user is scrolled
                    // into the shelves.
                    if(app.settings.isRotate&&featuredItems.size>1&&::scroll.isInitialized&&scroll.scrollY==0){
                        rotationIndex++
                        showBanner(featuredItems[rotationIndex%featuredItems.size])
                    }
                }
            }
        }
    }

    /**
     * layoutKey starts as "", and currentKey always contains separators, so the first resume
     * always builds the layout. The gates are checked in order: onboarded, isNoticeSeen, account, lock.
     * A branch that opens a prompt returns, and the prompt's callback calls onResume again so the
     * next gate is checked.
     */
    override fun onResume() {
        super.onResume()
        // Rebuild the tree when any setting that shapes it changed.
        if(layoutKey != currentKey()) buildLayout()
        if(!app.settings.isLanguageAsked){
            if(!actionPending){
                actionPending=true
                OliveUi.showLanguageDialog(this) {
                    actionPending=false
                    // Re-entering onResume is skipped if the activity is already going away while
                    // the dialog was open.
                    if(!isFinishing&&!isDestroyed) onResume()
                }
                return
            }
        } else if(!app.settings.isNoticeSeen){
            if(!actionPending){
                actionPending=true
                OliveUi.showWelcomeDialog(this, {
                    actionPending=false
                    // Accepting sets isNoticeSeen, which passes this gate on the next call. Declining
                    // finishes every activity in the task.
                    app.settings.isNoticeSeen=true
                    onResume()
                }, { finishAffinity() })
                return
            }
        } else {
            // First run: no account yet — go straight to adding a playlist.
            if(app.settings.findActiveAccount()==null){
                // Returns without loading sections; when the user comes back from AddActivity,
                // onResume runs the gates again.
                startActivity(Intent(this,AddActivity::class.java))
                return
            }
            // Optional lock on resume: keep the whole catalogue hidden until the user unlocks.
            val locked=app.settings.isLockStart
            // app.unlocked lives on the application object, so once unlocked, later resumes skip
            // the prompt until something resets it.
            if(!locked||app.unlocked){
                scroll.visibility=View.VISIBLE
                showHomeSections()
                return
            }
            // INVISIBLE rather than GONE keeps the layout measured while the catalogue is hidden
            // behind the prompt.
            scroll.visibility=View.INVISIBLE
            if(!actionPending){
                actionPending=true
                // finishAffinity is passed as the first callback; the trailing lambda reveals the
                // page and loads the sections.
                PinPrompts.requirePin(this,true,{finishAffinity()}){
                    actionPending=false
                    app.unlocked=true
                    scroll.visibility=View.VISIBLE
                    showHomeSections()
                }
            }
        }
    }

    /**
     * Records the new key first, so onResume will not rebuild again for the same settings. It
     * clears featured, then replaces every view field: scroll, banner views, tiles, counts and
     * shelves. The new tree starts empty; callers follow it with loadHomeContent, directly or
     * through showHomeSections.
     */
    private fun buildLayout(){
        layoutKey=currentKey()
        featured=null
        val root=FrameLayout(this)
        applyBackground(root)
        // An optional user-chosen picture behind everything.
        val bg=app.settings.background
        // An empty path means no custom background and no overlay.
        if(bg.isNotEmpty()){
            val img=ImageView(this).apply{scaleType=ImageView.ScaleType.CENTER_CROP}
            img.load(File(bg))
            root.addView(img,FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
            // A dark wash on top so the section tiles stay readable over any picture.
            root.addView(View(this).apply{setBackgroundColor(alphaColor(0xB9))},FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        }

        val page = verticalLayout().apply {
            setPadding(dp(26), dp(14), dp(26), dp(24))
            clipChildren=false
            clipToPadding=false
        }

        // ── header: logo (left) · links + clock (right) ──────────────────
        page.addView(buildTopBar(), linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))

        // ── section tiles (left) + banner (right), one edge to edge row ──
        val hero=horizontalLayout().apply{clipChildren=false}
        // Weights 38 and 62 split the row width between tiles and banner, after the banner's 18 dp
        // start margin.
        hero.addView(buildTiles(),linearParams(0,ViewGroup.LayoutParams.MATCH_PARENT,38f))
        val bannerView=buildBanner()
        hero.addView(bannerView,linearParams(0,ViewGroup.LayoutParams.MATCH_PARENT,62f).apply{marginStart=dp(18)})
        // 55 % of screen height, at least 250 dp. Example: a 1080 px tall screen gives 594 px,
        // unless dp(250) converts to more pixels on that display.
        val bannerH=(resources.displayMetrics.heightPixels*0.55f).toInt().coerceAtLeast(dp(250))
        page.addView(hero,linearParams(ViewGroup.LayoutParams.MATCH_PARENT,bannerH).apply{topMargin=dp(12)})

        // ── shelves: favourite channels, continue watching and recommendations ──
        channelShelf=Shelf(page,"Favourite channels")
        watchShelf=Shelf(page,"Continue watching")
        listShelf=Shelf(page,"My List")
        movieShelf=Shelf(page,"Recommended movies for you")
        showShelf=Shelf(page,"Series you might like")

        // This ScrollView's scrollY gates banner rotation, and tile focus scrolls it back to the
        // top.
        scroll=ScrollView(this).apply{isVerticalScrollBarEnabled=false;clipChildren=false;addView(page)}
        root.addView(scroll,FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        // Replaces any previous tree, so old view references held elsewhere stop being on screen.
        setContentView(root)
    }

    /** Everything the layout depends on — used to decide whether the live View tree must be rebuilt. */
    private fun currentKey():String {
        return "${app.settings.theme}|${app.settings.background}|${app.settings.language}|${app.settings.theme}"
    }

    /**
     * Returns a cached entry when present, and null only when there is no account. A ContentStore
     * failure yields a SeriesInfo holding only the item's rating. When plot or backdrop is still
     * empty, TmdbClient is asked and fills only the empty fields, keeping the existing ones. The
     * result is cached either way, so a title that stays empty is not looked up again.
     */
    private suspend fun resolveMetadata(ri:StreamItem):SeriesInfo?{
        val key="${ri.type}:${ri.year}:${ri.title}"
        metadataCache[key]?.let{return it}
        val account=app.settings.findActiveAccount()?:return null
        var info=runCatching{PlaylistSource(app).getDetails(account,ri)}.getOrNull()?:SeriesInfo(rating=ri.rating)
        if(info.plot.isNotEmpty()&&info.backdrop.isNotEmpty()){
            metadataCache[key]=info
            return info
        }
        val tmdb=TmdbClient(app).loadInfo(ri.type==ContentType.SERIES,ri.title,ri.year)
        info=info.copy(plot=info.plot.ifEmpty{tmdb.plot},backdrop=info.backdrop.ifEmpty{tmdb.backdrop})
        metadataCache[key]=info
        return info
    }

    /**
     * The rating comes from metadata when above zero, otherwise from the item, formatted with the
     * default locale. The genre is the first comma part, then the first slash part. Example:
     * "Drama/Crime, Thriller" gives "Drama". Missing pieces are dropped before joining, so a
     * rating of 8 with only a year of "2010" gives "★ 8.0   •   2010".
     */
    private fun formatFacts(ri:StreamItem,info:SeriesInfo?):String{
        val rating=(info?.rating?.takeIf{it>0}?:ri.rating.takeIf{it>0})?.let{"★ %.1f".format(it)}
        val original=info?.originalTitle?.takeIf(String::isNotEmpty)
        val genre=info?.genres?.split(",")?.firstOrNull()?.split("/")?.firstOrNull()?.trim()?.takeIf(String::isNotEmpty)
        val year=info?.year?.takeIf(String::isNotEmpty)
        return listOfNotNull(rating,original,genre,year).joinToString("   •   ")
    }

    /** Updates the banner to [ri], applies cached metadata immediately, and enriches only this selection. */
    private fun showBanner(ri:StreamItem){
        featured=ri
        // The kicker text depends only on the item's type.
        bannerKicker.text=if(ri.type==ContentType.SERIES) "SERIES FOR YOU" else "RECOMMENDED FOR YOU"
        // Falls back to the raw title when TitleParser yields nothing.
        bannerName.text=TitleParser.cleanName(ri.title).ifEmpty{ri.title}
        refreshListButton()
        val key="${ri.type}:${ri.year}:${ri.title}"
        // Binds at once with whatever is cached. With null, the story is cleared and the item's
        // own image is used.
        bindBanner(ri,metadataCache[key])
        // Cancelling the previous job plus the 200 ms delay means that quick successive changes
        // start no lookup for items already replaced.
        bannerJob?.cancel()
        bannerJob=lifecycleScope.launch{
            delay(200)
            val info=resolveMetadata(ri)?:return@launch
            // The featured check discards a result that arrives after the banner has moved to
            // another item.
            if(featured==ri) bindBanner(ri,info)
        }
    }

    /** Top bar: wordmark + a few quick controls. */
    private fun buildTopBar(): LinearLayout {
        val bar = horizontalLayout().apply { gravity = Gravity.CENTER_VERTICAL; clipChildren=false }
        bar.addView(label("olive",25f,bold=true))
        bar.addView(label(" player",25f,palette.highlight))
        // A zero-width view with weight 1 pushes the links and clock to the right edge.
        bar.addView(View(bar.context), linearParams(0,1,1f))

        fun addLink(view: View) {
            bar.addView(view, linearParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{marginStart=dp(8)})
        }
        addLink(toolbarItem(button("Search",icon=Icons.search){openBrowse("search")}))
        // guideMode is set before LiveActivity starts, so the guide view is requested.
        addLink(toolbarItem(button("TV Guide",icon=Icons.live){app.settings.guideMode=true;startActivity(Intent(bar.context,LiveActivity::class.java))}))
        // xor 1 flips the lowest bit, turning 0 into 1 and 1 into 0; the button shows the mode it
        // switches to. buildLayout records the new key, so onResume will not rebuild again.
        // loadHomeContent is needed because the new tree starts empty.
        addLink(toolbarItem(button(if(palette.isDark) "Light" else "Dark",icon=if(palette.isDark) Icons.sun else Icons.moon){app.settings.theme=app.settings.theme xor 1;buildLayout();loadHomeContent()}))
        addLink(toolbarItem(button("Account",icon=Icons.account){startActivity(Intent(bar.context,AccountsActivity::class.java))}))
        addLink(toolbarItem(button("Settings",icon=Icons.settings){startActivity(Intent(bar.context,SettingsActivity::class.java))}))

        val clock = TextClock(bar.context).apply {
            // TextClock picks one of these formats from the system 24-hour setting.
            format12Hour = "hh:mm a"; format24Hour = "HH:mm"
            textSize = 15f; setTextColor(palette.text)
        }
        bar.addView(clock, linearParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{marginStart=dp(14)})
        return bar
    }

    /**
     * The heart shows the catalog's favourite state for the featured item; without one it shows
     * the add label.
     */
    private fun refreshListButton(){
        val ri=featured
        listButton.text=if(ri!=null&&app.catalog.isFavourite(ri)) "♥  In My List" else "♡  My List"
    }

    /**
     * The featured title card: a full-bleed backdrop faded into the background colour,
     * the title, facts and a short synopsis, and the actions, all on the left.
     */
    private fun buildBanner(): FrameLayout {
        val frame = FrameLayout(this).apply {
            background = roundedBackground(palette.card,20)
            // clipToOutline makes the backdrop follow the rounded card corners.
            clipToOutline = true
        }
        banner = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        frame.addView(banner, FrameLayout.LayoutParams(-1,-1))
        // A gradient that darkens the left side of the art, behind the text.
        frame.addView(View(this).apply {
            // The wash runs from alpha 0xF5 on the left to 0x0a on the right in the page
            // background colour, so the text column sits on near-solid colour while the art shows
            // on the right.
            background=GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,intArrayOf(alphaColor(0xF5),alphaColor(0xD2),alphaColor(0x0a)))},FrameLayout.LayoutParams(-1,-1))

        val text = verticalLayout().apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(22), dp(12), dp(22), dp(12))
        }
        bannerKicker = label("RECOMMENDED FOR YOU",11f,palette.accent,true)
        text.addView(bannerKicker)
        bannerName = label("",25f,bold=true,maxLines=2)
        text.addView(bannerName, linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(2)})
        bannerFacts = label("",12f,palette.highlight,true)
        text.addView(bannerFacts, linearParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(4)})
        bannerStory = label("",12f,palette.text,maxLines=4)
        text.addView(bannerStory,linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(6)})

        val row = horizontalLayout().apply { clipChildren=false }
        row.addView(button("Watch Now",true,Icons.play){
            val ri=featured
            // With nothing featured the screen has no titles yet, so the button leads to adding a
            // playlist instead.
            if(ri==null) startActivity(Intent(this,AddActivity::class.java)) else openItem(this,ri)
        })
        listButton = button("♡  My List"){
            val ri=featured
            if(ri!=null){
                // The label is updated at once, then the home content is reloaded so My List picks
                // up the change.
                toggleFavourite(this,ri)
                refreshListButton()
                loadHomeContent()
            }
        }
        row.addView(listButton,linearParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{marginStart=dp(10)})
        text.addView(row,linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(10)})
        // The text column is a fixed 360 dp wide and full height, over the darkest part of the
        // gradient.
        frame.addView(text, FrameLayout.LayoutParams(dp(360),-1))
        return frame
    }

    /**
     * Prefers the metadata backdrop, then the item's image. With neither, it shows a
     * PlaceholderDrawable built from the title.
     */
    private fun bindBanner(ri:StreamItem,info:SeriesInfo?){
        bannerStory.text=info?.plot?:""
        bannerFacts.text=formatFacts(ri,info)
        val image:CharSequence=(info?.backdrop?:"").ifEmpty{ri.image}
        if(image.isEmpty()){
            banner.setImageDrawable(InitialsDrawable(ri.title,0f,true))
            return
        }
        banner.load(image){
            // Using the current drawable as placeholder keeps the old art on screen while the new
            // one loads, instead of going blank between rotations.
            placeholder(banner.drawable)
            error(InitialsDrawable(ri.title,0f,true))
            // Decodes at 640×360 on low-end devices and at 1280×720 otherwise.
            size(if(app.lowMemory) 640 else 1280,if(app.lowMemory) 360 else 720)
        }
    }

    /** The four section tiles, laid out as two rows of two. */
    private fun buildTiles():LinearLayout{
        // The list order fixes the indices used for counts and tiles. The Live TV action turns
        // guideMode on only when the start mode is 1.
        val tileDefs=listOf(
            Triple(Icons.live,"Live TV",{app.settings.guideMode=app.settings.view==1;startActivity(Intent(this,LiveActivity::class.java))}),
            Triple(Icons.movie,"Movies",{openBrowse("movies")}),
            Triple(Icons.series,"Series",{openBrowse("series")}),
            Triple(Icons.catchup,"Catch Up",{openBrowse("catchup")}))
        val createdCounts=ArrayList<TextView>()
        val createdTiles=tileDefs.map{(icon,text,action)->
            val count = label("",12f,palette.muted).apply{gravity=Gravity.CENTER}
            createdCounts+=count
            val tile = verticalLayout().apply {
                gravity = Gravity.CENTER
                background = selectableBackground(palette.tile,18)
            }
            val iconView=ImageView(tile.context)
            iconView.setImageDrawable(OliveUi.tintedIcon(iconView.context,icon,palette.text,34))
            tile.addView(iconView,linearParams(dp(34),dp(34)))
            tile.addView(label(text,17f,bold=true).apply{gravity=Gravity.CENTER},linearParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(6)})
            tile.addView(count)
            tile.addFocusScale()
            tile.setOnClickListener{action()}
            // Keep the focus scale listener and bring the page back to the top when a tile gains focus.
            val previous=tile.onFocusChangeListener
            tile.setOnFocusChangeListener{view,hasFocus->
                previous.onFocusChange(view,hasFocus)
                // Posting defers the scroll until the focus change has finished.
                if(hasFocus) scroll.post{scroll.smoothScrollTo(0,0)}
            }
            tile
        }
        tiles=createdTiles
        counts=createdCounts
        return verticalLayout().apply{clipChildren=false}.also{sections->
            for(row in 0..1){
                val line=horizontalLayout().apply{clipChildren=false}
                line.addView(createdTiles[row*2],linearParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1f))
                line.addView(createdTiles[row*2+1],linearParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1f).apply{marginStart=dp(12)})
                sections.addView(line,linearParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f).apply{topMargin=if(row==0)0 else dp(12)})
            }
        }
    }

    private fun loadHomeContent() {
        val catalog = app.catalog
        // The catalogue queries run off the main thread; only the view update lands back on Main.
        lifecycleScope.launch {
            val content = withContext(Dispatchers.IO) {
                // Every query is filtered by the same hidden categories. Channels are capped at
                // 20, favourites at 15 movies plus 15 series, and recommendations at 10 each.
                val hidden = hiddenGroups(applicationContext)
                val channels = catalog.queryFavourites(ContentType.LIVE, null, hidden, false).take(20)
                val watching = catalog.getRecentWatched(12).filter { !hidden.contains(it.item.group) }
                val favourites = catalog.queryFavourites(ContentType.MOVIE, null, hidden, false).take(15) +
                    catalog.queryFavourites(ContentType.SERIES, null, hidden, false).take(15)
                HomeContent(channels, watching, favourites,
                    catalog.recommend(ContentType.MOVIE, hidden, 10),
                    catalog.recommend(ContentType.SERIES, hidden, 10),
                    catalog.countItems(ContentType.LIVE), catalog.countItems(ContentType.MOVIE),
                    catalog.countItems(ContentType.SERIES), catalog.countArchived())
            }
            // Runs on Main after the IO block returns, so it can touch views.
            applyHomeContent(content)
        }
    }

    /**
     * The counts go to tiles by index; the fourth tile shows content.catchupCount, which receives
     * catchupCount from loadHomeContent.
     */
    private fun applyHomeContent(content: HomeContent) {
        counts[0].text="${content.liveCount} ${Localizer.translate("channels")}"
        counts[1].text="${content.movieCount} ${Localizer.translate("titles")}"
        counts[2].text="${content.seriesCount} ${Localizer.translate("shows")}"
        counts[3].text="${content.catchupCount} ${Localizer.translate("channels")}"
        // Shelf keys decide when a row re-renders. Continue watching uses id plus progress, so a
        // changed resume position rebuilds it. Only the channel shelf has an empty message; the
        // others disappear when empty.
        channelShelf.renderItems(content.favouriteChannels,{it.title},"Press the ★ beside any channel and it appears here."){buildChannelCard(it,content.favouriteChannels)}
        watchShelf.renderItems(content.continueWatching,{"${it.key}:${it.done}"}){entry->buildCard(entry.item,entry.done){openItem(entry.item)}}
        listShelf.renderItems(content.favouriteItems,{"${it.type}:${it.title}"}){item->buildCard(item){openItem(this,item)}}
        movieShelf.renderItems(content.movies,{it.title}){buildMovieCard(it)}
        showShelf.renderItems(content.series,{it.title}){buildMovieCard(it)}
        // The pool holds up to 4 movies and 2 series; with 10 of each it holds 6. When both lists
        // are empty, it holds up to 5 favourites instead.
        featuredItems = (content.movies.take(4) + content.series.take(2)).ifEmpty { content.favouriteItems.take(5) }
        val current=featured
        // A current banner whose title is still in the pool is kept, with only its heart
        // refreshed; otherwise the first pool item is shown. rotationIndex is not reset.
        if(current!=null&&featuredItems.any{it.title==current.title}){refreshListButton()}else{featuredItems.firstOrNull()?.let{showBanner(it)}}
        // Shown only when there is nothing to feature and nothing featured, as after buildLayout
        // cleared featured.
        if(featuredItems.isEmpty()&&current==null){bannerKicker.text="";bannerName.text="Welcome to Olive Player";bannerStory.text="Your channels are ready. Movie suggestions appear here when your playlist has films."}
        // Gives D-pad focus to the Live TV tile when nothing on screen has it.
        if(currentFocus==null) tiles[0].requestFocus()
    }

    /**
     * Loads content and starts the due guide refresh and update check every time the sections are
     * shown, then applies the start mode.
     */
    private fun showHomeSections(){
        loadHomeContent()
        refreshGuide(this,false)
        checkForUpdates(this,false)
        // Ask how the app should start only while no start mode has been chosen.
        if(app.settings.view<0) PlaybackDialogs.showHomeLayoutDialog(this){}
        // Auto-open the Live guide only once for this screen — onResume fires on every return.
        else if(app.settings.view==1 && !liveAutoOpened){startActivity(Intent(this,LiveActivity::class.java))}
        // Set on every call, so after the first pass the Live guide is not auto-opened again,
        // whichever branch ran.
        liveAutoOpened=true
    }

    /**
     * Callers pass "search", "movies", "series" or "catchup" as the mode extra.
     */
    private fun openBrowse(mode: String) {
        startActivity(Intent(this, BrowseActivity::class.java).putExtra("mode", mode))
    }

    /**
     * Movies open their detail page; any other type goes through playList as a one-item list
     * starting at index 0.
     */
    private fun openItem(ri: StreamItem) {
        if (ri.type == ContentType.MOVIE) {
            openItem(this, ri)
            return
        }
        playList(this, listOf(ri), 0)
    }

    /** A poster card; [progress] is the resume position, or -1 when there is none. */
    private fun buildCard(ri: StreamItem, progress: Float = -1f, onClick: () -> Unit): Pair<View, LinearLayout.LayoutParams> {
        // The card is bound with the current favourite flag and the resume progress, and has a
        // fixed 112×176 dp size.
        val card = PosterCard(this)
        card.bind(ri, app.catalog.isFavourite(ri), progress)
        card.setOnClickListener { onClick() }
        return card to linearParams(dp(112), dp(176))
    }

    /** A channel card showing the programme airing now and how far through it is. */
    private fun buildChannelCard(ri: StreamItem, channels: List<StreamItem>): Pair<View, LinearLayout.LayoutParams> {
        val logo = ImageView(this)
        logo.loadArtwork(ri.image, ri.title, 0.15f, false)
        val nowPlaying = label("",11f,palette.muted)
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Progress is in thousandths of the programme's length.
            max = 1000
            progressTintList = ColorStateList.valueOf(palette.accent)
            visibility = View.INVISIBLE
        }
        val card = verticalLayout().apply { background=selectableBackground(radius=14); setPadding(dp(10),dp(10),dp(10),dp(8)) }
        card.addView(logo, linearParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(52)))
        card.addView(label(ri.title,12f,bold=true), linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(6)})
        card.addView(nowPlaying, linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
        card.addView(progress, linearParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(6)))
        card.addFocusScale()
        // Opens the whole favourite channel list at this channel; indexOf finds the first equal
        // item.
        card.setOnClickListener { playList(this, channels, channels.indexOf(ri)) }
        lifecycleScope.launch {
            val now = System.currentTimeMillis()
            // With no programme covering now, the card keeps an empty line and a hidden bar.
            val programme = (app.settings.findActiveAccount()?.takeIf { app.settings.guide.isEmpty() }?.let { runCatching { PlaylistSource(app).getShortEpg(it, ri) }.getOrNull() } ?: app.currentGuideDatabase().programmesFor(ri)).firstOrNull { now >= it.startMs && now < it.endMs } ?: return@launch
            nowPlaying.text = programme.title
            // Example: a 60-minute programme 15 minutes in gives 900000 × 1000 / 3600000 = 250, a
            // quarter-filled bar. coerceAtLeast(1) avoids division by zero when start equals end.
            progress.progress = ((now - programme.startMs) * 1000L / (programme.endMs - programme.startMs).coerceAtLeast(1L)).toInt()
            progress.visibility = View.VISIBLE
        }
        return card to linearParams(dp(150),ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** A wide movie/series card: poster, title, rating line and synopsis, enriched in the background. */
    private fun buildMovieCard(item: StreamItem): Pair<View, LinearLayout.LayoutParams> {
        val poster = ImageView(this).apply {
            background = roundedBackground(palette.card,10)
            clipToOutline = true
        }
        poster.loadArtwork(item.image, item.title)
        // Starts with the item's own rating; formatFacts replaces it once metadata arrives.
        val rating = label(if (item.rating > 0.0) "★ %.1f".format(item.rating) else "",11f,palette.highlight,true)
        val plot = label("",11f,palette.muted,maxLines=5)
        val card = horizontalLayout().apply { background=selectableBackground(radius=14); setPadding(dp(8),dp(8),dp(10),dp(8)) }
        card.addView(poster, linearParams(dp(86),dp(128)))
        val column = verticalLayout()
        val name = TitleParser.cleanName(item.title)
        column.addView(label(name.ifEmpty { item.title },14f,bold=true,maxLines=2))
        column.addView(rating)
        column.addView(plot, linearParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(4)})
        card.addView(column, linearParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f).apply{marginStart=dp(12)})
        card.addFocusScale(1.03f)
        card.setOnClickListener { openItem(this, item) }
        lifecycleScope.launch {
            // At most three cards resolve at once; the rest suspend here until a permit frees.
            requestLimiter.withPermit {
                val info = resolveMetadata(item)
                // A null result, with no account set, leaves the initial rating and an empty plot.
                if (info != null) {
                    plot.text = info.plot
                    rating.text = formatFacts(item, info)
                }
            }
        }
        return card to linearParams(dp(300),dp(144))
    }

    /**
     * Combines the background colour's RGB with the given alpha, so overlays match the active
     * theme.
     */
    private fun alphaColor(alpha: Int) =
        Color.argb(alpha, Color.red(palette.background), Color.green(palette.background), Color.blue(palette.background))

    /**
     * A snapshot carried from the IO block to Main. Its arguments are positional, so their order
     * decides which count lands on which tile.
     */
    class HomeContent(
        val favouriteChannels: List<StreamItem>,
        val continueWatching: List<WatchEntry>,
        val favouriteItems: List<StreamItem>,
        val movies: List<StreamItem>,
        val series: List<StreamItem>,
        val liveCount: Int,
        val movieCount: Int,
        val seriesCount: Int,
        val catchupCount: Int,
    )

}
