// Device key pair for phone pairing: an EC P-256 public key for the QR link, and ECDH + AES-GCM replies (see notes/PAIRKEY.md).
package unnamed

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class PairKey private constructor(private val pair: KeyPair) {

    /** The public key as X.509 SubjectPublicKeyInfo DER, base64url without padding. */
    fun publicKey(): String = Base64.encodeToString(pair.public.encoded, FLAGS)

    /**
     * Opens a reply sent to this key: [epk] is the sender's ephemeral public key, the AES-256-GCM key is
     * SHA-256(ECDH secret + code), and the code is also the authenticated data. Returns the UTF-8 text.
     */
    fun decrypt(code: String, epk: String, iv: String, data: String): String {
        val peer = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(epk, FLAGS)))
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(pair.private)
        agreement.doPhase(peer, true)
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(agreement.generateSecret())
        val key = digest.digest(code.toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, Base64.decode(iv, FLAGS)))
        cipher.updateAAD(code.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(Base64.decode(data, FLAGS)), Charsets.UTF_8)
    }

    companion object {
        private const val FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

        /** A fresh P-256 key pair for one pairing session. */
        fun generate(): PairKey {
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec("secp256r1"))
            return PairKey(generator.generateKeyPair())
        }
    }
}
