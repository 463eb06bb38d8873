/*
 * Keeps this device's licence state in private shared preferences and refreshes it from a licence
 * server. refresh posts the device id, model and a fresh nonce. It stores the answer only if the
 * reply succeeds, names one of three states and passes signature verification. loadState packs the
 * stored values into LicenceRules.State, and checkStatus hands that state and the current time to
 * LicenceRules.evaluate. firstRun is written once at construction, and latest is moved forward by
 * refresh and at most hourly by checkStatus.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.zalriria.app.OliveApp
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class Licences(val app: OliveApp) {

    private val prefs = app.getSharedPreferences("licence", Context.MODE_PRIVATE)

    val deviceId: String = LicenceRules.hashDeviceId(
        Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    )

    val fingerprint: String = LicenceRules.fingerprint(deviceId)

    val isPaid: Boolean get() = prefs.getBoolean("paid", false)

    val checked: Long get() = prefs.getLong("checked", 0)

    init {
        // Only the first construction writes firstRun, because afterwards the key is nonzero and
        // keeps its original time.
        if (prefs.getLong("firstRun", 0) == 0L)
            prefs.edit().putLong("firstRun", System.currentTimeMillis()).apply()
    }

    fun loadState() = LicenceRules.State(
        prefs.getString("answer", "") ?: "",
        prefs.getLong("until", 0),
        prefs.getLong("checked", 0),
        prefs.getLong("firstRun", 0),
        prefs.getLong("latest", 0)
    )

    /**
     * For a fingerprint "abcdef12" this gives "abcd ef12"; a fingerprint shorter than eight
     * characters makes the two halves overlap.
     */
    fun getShortFingerprint(): String {
        return fingerprint.take(4) + " " + fingerprint.takeLast(4)
    }

    /** Asks the licence server for the current state; returns whether a signed answer was stored. */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun refresh(): Boolean = withContext(Dispatchers.IO) {
        // Any exception, whether a failed check, an HTTP error or bad JSON, makes refresh return
        // false with nothing written.
        runCatching {

            // A new nonce for each call goes into the verified list, so the signature has to match
            // this exact request.
            val n = UUID.randomUUID().toString()

            val body = JSONObject()
                .put("device", deviceId)
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("nonce", n)

            val httpReq = Request.Builder()
                .url("${Endpoints.licence}/wp-json/player/v1/licence")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // Derives a client with a 20-second read timeout and leaves the shared apiClient
            // unchanged.
            app.apiClient.newBuilder()
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
                .newCall(httpReq)
                .execute()
                .use { response ->
                    check(response.isSuccessful) { "Check failed." }

                    val json = JSONObject(response.body!!.string())
                    val state = json.getString("state")
                    check(state in listOf("trial", "active", "expired")) { "Check failed." }

                    val left = json.getLong("left")
                    // The signature covers the device, the answer and the nonce sent with this request
                    check(
                        SignatureVerifier.verify(
                            listOf(deviceId, state, left.toString(), n),
                            json.optString("sig")
                        )
                    ) { "Check failed." }

                    val now = System.currentTimeMillis()
                    // left is in seconds, so left = 86400 gives until = now + 86,400,000 ms. paid
                    // only ever turns true, and a later expired answer keeps it.
                    prefs.edit()
                        .putString("answer", state)
                        .putLong("until", now + left * 1000)
                        .putLong("checked", now)
                        .putLong("latest", now)
                        .putBoolean("paid", isPaid || state == "active")
                        .apply()
                }
        }.isSuccess
    }

    fun checkStatus(): LicenceRules.Status {
        val now = System.currentTimeMillis()
        val state = loadState()
        // Record the latest time seen at most once an hour
        if (now - state.latest > 3_600_000L) {
            prefs.edit().putLong("latest", now).apply()
        }
        return LicenceRules.evaluate(state, now)
    }
}
