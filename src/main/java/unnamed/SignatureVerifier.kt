// Checks the signature the licence and release servers put on their answers (ECDSA P-256 with SHA-256 over the values
// joined by newlines, Base64); only the public key is here, its private half is held by the servers' owner alone.
package unnamed

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object SignatureVerifier {
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjqX9nJMJAZc4l/N376wfpI6XZU5oWbxF5u7xNoaITKzHqiYAQKTXmVxuBy1QVeZ2nobyMMCOFNplczkFnmIUvw=="

    /** True only when [sig] is a valid signature over exactly these values in this order. */
    fun verify(values: List<String>, sig: String): Boolean = runCatching {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.NO_WRAP)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(values.joinToString("\n").toByteArray(Charsets.UTF_8))
            verify(Base64.decode(sig, Base64.DEFAULT))
        }
    }.getOrDefault(false)
}
