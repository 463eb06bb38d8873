// The licence rules: the device id and code, and the state (a signed server answer, else a local 7-day trial) at a time.
package unnamed

import java.security.MessageDigest

object LicenceRules {
    private const val DAY_MS = 86_400_000L
    private const val TRIAL_MS = 7 * DAY_MS

    /** What Licences keeps: the server's last signed answer and its end, and the times seen on this device. */
    data class State(val answer: String, val until: Long, val checked: Long, val firstRun: Long, val latest: Long)

    data class Status(val state: LicenceState, val daysLeft: Int, val expiresAt: Long)

    /** The id sent to the licence server: the SHA-256 of ANDROID_ID, as 64 lowercase hex characters. */
    fun hashDeviceId(androidId: String): String =
        MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** The code the user sends us: the first eight characters of the device id. */
    fun fingerprint(deviceId: String): String = deviceId.take(8)

    fun evaluate(state: State, now: Long): Status {
        // A clock set back before a time already seen does not give back licence or trial time.
        val time = maxOf(now, state.latest, state.checked)
        val (ends, running) = when (state.answer) {
            // No server answer yet: the local trial runs for seven days from the first start.
            "" -> (state.firstRun + TRIAL_MS).let { it to (state.firstRun > 0 && time < it) }
            "active", "trial" -> state.until to (time < state.until)
            else -> state.until to false
        }
        if (!running) return Status(LicenceState.ENDED, 0, ends)
        val days = ((ends - time + DAY_MS - 1) / DAY_MS).toInt()
        return Status(if (state.answer == "active") LicenceState.ACTIVE else LicenceState.TRIAL, days, ends)
    }
}
