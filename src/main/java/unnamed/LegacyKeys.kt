// The AES key SettingsStore uses below Android 6, where the Android key store cannot hold one.
package unnamed

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object LegacyKeys {
    /** A random 256-bit key made on first use and kept in the app's private preferences. */
    @Synchronized
    fun getKey(context: Context): SecretKey {
        val prefs = context.getSharedPreferences("olive.keys", Context.MODE_PRIVATE)
        val stored = prefs.getString("aes", null)
        if (stored != null) return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString("aes", Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()
        return SecretKeySpec(bytes, "AES")
    }
}
