/*
 * Holds process-wide state for the app: settings, per-account databases, the licence manager, the
 * HTTP clients and the image loader. onCreate must run first, because prefs is lateinit and the
 * database and account functions read the active account from it. Lifecycle callbacks record each
 * resumed activity and pass it to redirectToRequiredScreen. That function sends it to the tamper
 * screen, or to the licence screen once the licence phase is ENDED. refreshLicenceIfStale and a
 * two-minute loop on the main-thread scope keep the licence state current and repeat that check.
 */
package com.zalriria.app

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.zalriria.app.ui.LicenceActivity
import com.zalriria.app.ui.TamperActivity
import com.zalriria.app.ui.UpdateActivity
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import unnamed.CatalogDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import coil.disk.DiskCache
import unnamed.GuideDatabase
import okhttp3.OkHttpClient
import okhttp3.Interceptor
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.Coil
import unnamed.IntegrityCheck
import unnamed.LicenceState
import unnamed.Licences
import unnamed.Localizer
import coil.memory.MemoryCache
import okhttp3.ConnectionPool
import unnamed.PageCache
import okhttp3.Response
import unnamed.SettingsStore
import unnamed.SslConfig
import unnamed.SystemUiHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob

class OliveApp : Application(), ImageLoaderFactory {

    /** Per-account databases. */
    private val userDatabases = HashMap<String, CatalogDatabase>()
    /**
     * Keyed by account name like userDatabases; only deleteAccountData removes and closes entries.
     */
    private val guideDatabases = HashMap<String, GuideDatabase>()

    /**
     * switchAccount sets this back to false; setLoaded is the only other writer.
     */
    var isLoaded = false
        private set
    private var checkPassed = false

    lateinit var prefs: SettingsStore
        private set
    val pageCache: PageCache by lazy { PageCache(this) }
    val licenceManager: Licences by lazy { Licences(this) }
    // Other names the screens read these under.
    val settings: SettingsStore get() = prefs
    val catalog: CatalogDatabase get() = currentUserDatabase()
    val contentStore: CatalogDatabase get() = currentUserDatabase()

    /** True once the PIN has been entered this session; locking a group or the start lock sets it back to false. */
    var unlocked = false

    /**
     * Main-dispatcher scope for the licence refresh and the periodic loop; its job is never
     * cancelled here, so both run for the life of the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Keeps 128 until onCreate reads ActivityManager.memoryClass.
     */
    var memoryClass = 128
        private set
    var lowMemory = false
        private set

    val sslConfig: SslConfig? by lazy {
        // Custom TLS setup, only on Android 7.1 and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // A failure in SslConfig.create yields null, which leaves apiClient and
            // HttpsURLConnection on the platform defaults.
            runCatching { SslConfig.create(this) }.getOrNull()
        } else null
    }

    val apiClient: OkHttpClient by lazy {
        // newImageLoader builds its client from this one through newBuilder, so settings made here
        // are the starting point for image requests too.
        val builder = OkHttpClient.Builder()
            .apply { sslConfig?.let { sslSocketFactory(it.socketFactory(), it.trustManager()) } }
        builder
            .connectionPool(connectionPool)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(UserAgentInterceptor())
            .build()
    }

    /**
     * Declared after apiClient but read only inside apiClient's lazy block, which runs after
     * construction, so it is already set by then.
     */
    private val connectionPool: ConnectionPool = ConnectionPool()

    /**
     * Computed once on first read; the result holds for the rest of the process.
     */
    val isTamperDetected: Boolean by lazy { !IntegrityCheck.isGenuine(this) }

    /** Activity currently resumed. */
    private var currentActivity: Activity? = null

    /** Sends the resumed activity to the tamper or licence screen when needed. */
    private fun redirectToRequiredScreen() {
        // Nothing to redirect while no activity is resumed, for example between a pause and the
        // next resume.
        val current = currentActivity ?: return
        if (isTamperDetected) {
            // Tamper takes precedence over the licence check; this return keeps the tamper screen
            // from relaunching itself each time it resumes.
            if (current is TamperActivity) return
            // NEW_TASK with CLEAR_TASK replaces the whole task, so Back cannot return to the
            // screen that was showing.
            current.startActivity(Intent(current, TamperActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            return
        }
        // The update screen is exempt as well, so an ended licence never interrupts it.
        if (current is LicenceActivity || current is UpdateActivity) return
        if (licenceManager.checkStatus().state == LicenceState.ENDED) {
            current.startActivity(Intent(current, LicenceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    /** Time of the last background licence refresh. */
    private var lastRefreshMillis = 0L

    private fun refreshLicenceIfStale() {
        val now = System.currentTimeMillis()
        val age = now - licenceManager.checked
        // Refreshes when the last licence check is at least ten minutes old or lies in the future
        // (negative age). For example, a check 660,000 ms ago passes here, and a last refresh
        // 180,000 ms ago also passes the two-minute throttle below.
        if (0 > age || age >= 600_000L) {
            val since = now - lastRefreshMillis
            if (0 > since || since >= 120_000L) {
                // Stamped before launching, so resumes within the next two minutes do not start a
                // second refresh while this one runs.
                lastRefreshMillis = now
                scope.launch {
                    // Redirects only when refresh returns true.
                    if (licenceManager.refresh()) {
                        redirectToRequiredScreen()
                    }
                }
            }
        }
    }

    /**
     * Cached pages are dropped and isLoaded is reset. Open databases stay in the maps and are
     * reused if this account becomes active again.
     */
    fun switchAccount(name: String) {
        prefs.setActive(name)
        pageCache.clear()
        isLoaded = false
    }

    fun isCheckPassed(): Boolean = checkPassed

    fun setCheckPassed(passed: Boolean) {
        checkPassed = passed
    }

    fun setLoaded(isLoaded: Boolean) {
        this.isLoaded = isLoaded
    }

    fun currentUserDatabase(): CatalogDatabase = synchronized(userDatabases) {
        // Synchronized so two threads asking at once cannot open the same file twice; the key is
        // the active name at call time.
        userDatabases.getOrPut(prefs.active) { CatalogDatabase(this, CatalogDatabase.NAMES.getFileName(prefs.active)) }
    }

    /** Guide database of the active account, opened on demand. */
    fun currentGuideDatabase(): GuideDatabase = synchronized(guideDatabases) {
        guideDatabases.getOrPut(prefs.active) { GuideDatabase(this, prefs.active) }
    }

    /** Closes and deletes an account's databases and removes the account from the settings. */
    fun deleteAccountData(name: String) {
        synchronized(userDatabases) { userDatabases.remove(name)?.close() }
        synchronized(guideDatabases) { guideDatabases.remove(name)?.close() }
        deleteDatabase(CatalogDatabase.NAMES.getFileName(name))
        // An empty account name maps to the file suffix main.
        deleteDatabase("guide-${if (name.isEmpty()) "main" else name}.db")
        prefs.removeAccount(name)
        pageCache.clear()
    }

    companion object {}

    override fun onCreate() {
        super.onCreate()
        sslConfig?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory()) }
        prefs = SettingsStore(this)
        Localizer.setAppLanguage(this, prefs.language)
        // Make sure the active account is one of the known accounts.
        val accounts = prefs.accounts
        // With no accounts the active name is left as is; otherwise an unknown active name falls
        // back to the first account.
        if (accounts.isNotEmpty() && accounts.none { it.id == prefs.active }) {
            prefs.setActive(accounts.first().id)
        }

        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // Low-memory mode applies when the system flags a low-RAM device or total RAM is under
        // 1,700,000,000 bytes. It shrinks the image caches and concurrency in newImageLoader.
        lowMemory = am.isLowRamDevice || memInfo.totalMem < 1_700_000_000L
        memoryClass = am.memoryClass
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {
                // Cleared only while the paused activity is still the recorded one, so a late
                // pause cannot erase a newer resumed activity.
                if (currentActivity === activity) currentActivity = null
            }

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
                SystemUiHelper.setupImmersiveMode(activity)
                // Runs on every resume, so coming back from the background hits the redirect at
                // once.
                redirectToRequiredScreen()
                refreshLicenceIfStale()
            }
        })

        startPeriodicChecks()
    }

    private fun startPeriodicChecks() {
        scope.launch {
            while (true) {
                // The delay comes first, so the first periodic check runs two minutes after
                // onCreate; resumes cover the time before that.
                delay(120_000L)
                redirectToRequiredScreen()
                refreshLicenceIfStale()
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The image memory cache is emptied only at TRIM_MEMORY_RUNNING_LOW or above; the disk
        // cache is kept.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            Coil.imageLoader(this).memoryCache?.clear()
        }
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient {
            // Image requests give up sooner than API calls: 4 s to connect, 8 s to read and 15 s
            // for the whole call, against 15 s and 90 s on apiClient.
            apiClient.newBuilder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(UserAgentInterceptor())
                .build()
        }
        .allowHardware(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SystemUiHelper.isCompactScreen(this))
        .allowRgb565(lowMemory)
        .memoryCache {
            MemoryCache.Builder(this)
                .maxSizePercent(if (lowMemory) 0.12 else 0.22)
                .build()
        }
        .diskCache {
            // shl 20 multiplies by 1,048,576, so 50 gives 52,428,800 bytes and 150 gives
            // 157,286,400.
            DiskCache.Builder().directory(cacheDir.resolve("pictures"))
                .maxSizeBytes((if (lowMemory) 50L else 150L) shl 20)
                .build()
        }
        .fetcherDispatcher(Dispatchers.IO.limitedParallelism(if (lowMemory) 24 else 48))
        .apply {
            // Decoding is capped at two parallel jobs only on low-memory devices; otherwise the
            // loader's default decoder dispatcher applies.
            if (lowMemory) {
                decoderDispatcher(Dispatchers.IO.limitedParallelism(2))
            }
        }
        .crossfade(if (lowMemory) 0 else 250)
        .respectCacheHeaders(false)
        .build()

    /**
     * Sets the User-Agent header; Wikipedia and Wikimedia hosts also get a contact URL.
     */
    class UserAgentInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val host = chain.request().url.host

            // The suffix match also covers subdomains; every other host gets the plain agent
            // string.
            val ua = if (host.endsWith("wikipedia.org") || host.endsWith("wikimedia.org")) {
                "MediaApp/0.4 (https://mediaapp.example)"
            } else {
                "MediaApp/0.4"
            }
            // A copy of the request carries the header down the chain, and the incoming request is
            // left unchanged.
            val request = chain.request().newBuilder()
                .header("User-Agent", ua)
                .build()
            return chain.proceed(request)
        }
    }
}
