/*
 * Checks a release server for a newer build, downloads and verifies it, and hands it to the
 * platform package installer. checkForUpdate queries the server with the device ABIs and a tv or
 * phone channel, and returns a ReleaseInfo only if its code, URL host, checksum length and
 * signature all pass. downloadRelease fetches that URL into the cache file update.apk through
 * downloadTo, retrying and resuming, then rechecks the SHA-256 and the package name. installApk
 * streams the verified file into a PackageInstaller session whose result arrives at
 * UpdateReceiver, so the calls are meant to run as check, then download, then install.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import com.zalriria.app.OliveApp
import com.zalriria.app.data.UpdateReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlin.jvm.Volatile

object Updater {
    /**
     * Volatile so a value assigned on one thread is visible to reads on any other thread.
     */
    @Volatile
    var updateHook: ((Boolean, String?) -> Unit)? = null

    /**
     * Returns "tv" if any one of three signals matches: a television UI mode type, the leanback
     * feature, or a vendor TV feature. Otherwise it returns "phone", and the result is sent as the
     * update channel.
     */
    fun getDeviceType(context: Context): String {
        val pm = context.packageManager
        val isTv = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
                   pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                   pm.hasSystemFeature("amazon.hardware.fire_tv")
        return if (isTv) "tv" else "phone"
    }

    suspend fun checkForUpdate(app: OliveApp): ReleaseInfo? = withContext(Dispatchers.IO) {
        // A list such as arm64-v8a and armeabi-v7a is joined with commas, then percent-encoded so
        // the commas reach the query as %2C.
        val abisString = Build.SUPPORTED_ABIS.joinToString(",")
        val abis = Uri.encode(abisString)
        val type = getDeviceType(app)
        val url = "${Endpoints.updates}/wp-json/app/v1/update?abi=$abis&channel=$type"
        val request = Request.Builder().url(url).build()
        
        // execute() blocks, which is why the whole function runs on Dispatchers.IO; use closes the
        // response on every path, including the early return.
        app.apiClient.newCall(request).execute().use { response ->
            if (response.code == 404) return@withContext null
            // A 404 yields null, meaning no release, while any other non-2xx status is thrown, so
            // callers can tell a server failure from having no update.
            if (!response.isSuccessful) throw IOException("Update server error ${response.code}")
            
            // optLong and optString do not throw on missing keys, so a payload without code gets 0
            // and fails the code check below instead of raising an exception.
            val json = JSONObject(response.body.string())
            val info = ReleaseInfo(
                code = json.optLong("code"),
                name = json.optString("name"),
                url = json.optString("url"),
                sha256 = json.optString("sha256"),
                notes = json.optString("notes")
            )
            
            // The signature covers exactly the code as decimal text, the url and the sha256, in
            // that order, so the verifier must receive them in this same order.
            val signedValues = listOf(info.code.toString(), info.url, info.sha256)
            val isValid = SignatureVerifier.verify(signedValues, json.optString("sig"))
            
            // Reject releases that fail the version, host, checksum or signature checks
            if (info.code > 12L && 
                isSameHost(info.url, Endpoints.updates) && 
                info.sha256.length == 64 && 
                isValid) {
                info
            } else {
                null
            }
        }
    }

    /**
     * Returns the verified file, or null when the finished download fails its checksum or
     * package-name check, and throws the last IOException once all six attempts fail.
     */
    suspend fun downloadRelease(app: OliveApp, info: ReleaseInfo, progress: (Int) -> Unit): File? = withContext(Dispatchers.IO) {
        val file = File(app.cacheDir, "update.apk")
        
        // If file exists and matches checksum, return it immediately
        if (file.exists() && sha256Hex(file).equals(info.sha256, ignoreCase = true)) {
            progress(100)
            return@withContext file
        }
        
        // A cached file that does not match is removed, so the first downloadTo call starts at
        // offset zero instead of appending to stale bytes.
        file.delete()
        
        // Up to six attempts, waiting longer after each failure
        var lastException: IOException? = null
        // A failed attempt keeps its partial file, so the next downloadTo call resumes with a
        // Range request. The waits grow from 1 s to 6 s, up to 21 s in total.
        for (i in 1..6) {
            lastException = try {
                downloadTo(app, info.url, file, progress)
                null
            } catch (e: IOException) {
                delay(i * 1000L)
                e
            }
            if (lastException == null) break
        }
        
        if (lastException != null) throw lastException
        
        val sha = sha256Hex(file)
        // Flags 0 asks only for basic package info; a file the platform cannot parse gives null,
        // which fails the package-name comparison.
        val pi = app.packageManager.getPackageArchiveInfo(file.path, 0)
        if (!sha.equals(info.sha256, ignoreCase = true) || pi?.packageName != app.packageName) {
            file.delete()
            FailureLog.report("The downloaded update is damaged.")
            return@withContext null
        }
        
        file
    }

    /**
     * Resumes from the file's current length. Progress is a percent of the full size: with 400000
     * bytes present and a 600000-byte 206 body, the total is 1000000 and the first 32 KiB chunk
     * reports 43.
     */
    private fun downloadTo(app: OliveApp, url: String, file: File, progress: (Int) -> Unit) {
        var startOffset = file.length()
        val builder = Request.Builder().url(url)
        if (startOffset > 0) {
            builder.header("Range", "bytes=$startOffset-")
        }
        
        val request = builder.build()
        app.apiClient.newCall(request).execute().use { response ->
            if (response.code == 416) return
            // A 416 returns without error and leaves the file unchanged; the checksum in
            // downloadRelease then decides whether those bytes are right.
            if (!response.isSuccessful) throw IOException("Download failed (${response.code})")
            
            // Appends only on a 206. A 200 means the whole file was sent, so the stream truncates
            // the file and the offset resets to zero.
            FileOutputStream(file, response.code == 206).use { fos ->
                if (response.code != 206) startOffset = 0
                val contentLength = response.body.contentLength()
                // When the length is unknown (-1), no progress is reported at all.
                val totalSize = if (contentLength > 0) contentLength + startOffset else -1L
                var bytesRead = startOffset
                var lastReportedProgress = -1

                response.body.byteStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    var len: Int
                    while (input.read(buffer).also { len = it } >= 0) {
                        fos.write(buffer, 0, len)
                        bytesRead += len
                        if (totalSize > 0) {
                            val newProgress = (bytesRead * 100 / totalSize).toInt()
                            // Reports only when the whole percent grows, so the callback fires at
                            // most 101 times, however many chunks arrive.
                            if (newProgress > lastReportedProgress) {
                                lastReportedProgress = newProgress
                                progress(newProgress)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the APK into a full-install session for this package and commits it; the outcome
     * arrives later as a broadcast to UpdateReceiver and is not returned here.
     */
    suspend fun installApk(context: Context, file: File) {
        withContext(Dispatchers.IO) {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(context.packageName)
            
            // On API 31 and above, asks for the install to proceed without a confirmation prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("app", 0, file.length()).use { out ->
                    file.inputStream().use { input ->
                        input.copyTo(out)
                    }
                    // fsync forces the written bytes to storage before commit reads them.
                    session.fsync(out)
                }
                
                // FLAG_MUTABLE on API 31 and above lets the installer add its result extras to the
                // broadcast intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or 
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val intent = Intent(context, UpdateReceiver::class.java)
                // Using sessionId as the request code keeps each session's PendingIntent distinct.
                val pi = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                
                session.commit(pi.intentSender)
            }
        }
    }

    /**
     * True when any certificate in the archive equals any certificate of the installed app.
     * runCatching turns a lookup failure on either side into null.
     */
    fun hasMatchingSignature(context: Context, file: File): Boolean {
        val pm = context.packageManager
        val current = runCatching {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }.getOrNull()
        
        val updated = runCatching {
            pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)?.signatures
        }.getOrNull()
        
        // Without signatures on either side the check fails
        return if (current.isNullOrEmpty() || updated.isNullOrEmpty()) false
               else updated.any { s1 -> current.any { s2 -> s2 == s1 } }
    }

    /**
     * Streams the file in 64 KiB chunks so it is never held whole in memory; the result is 64
     * lowercase hex characters, which callers compare ignoring case.
     */
    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var len: Int
            while (input.read(buffer).also { len = it } >= 0) {
                digest.update(buffer, 0, len)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun isSameHost(url1: String, url2: String): Boolean {
        val u1 = Uri.parse(url1)
        val u2 = Uri.parse(url2)
        return u1.scheme == u2.scheme && 
               u1.host?.removePrefix("www.") == u2.host?.removePrefix("www.")
    }
}
