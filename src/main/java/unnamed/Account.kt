// One saved playlist source: an Xtream Codes login (server, user name, password) or an M3U link or file.
package unnamed

import org.json.JSONException
import org.json.JSONObject

/**
 * [type] is "xtream" for a provider login and "m3u" for a playlist link or content URI in [m3u].
 * [id] is the suffix SettingsStore.accountIdFor gives the account's keys; [name] is the user's
 * label. SettingsStore keeps the list as the JSON form of [toJson].
 */
data class Account(
    val type: String = "xtream",
    val name: String = "",
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val m3u: String = "",
    val id: String = "",
) {
    /** True for a provider login, whose player_api.php PlaylistSource calls. */
    @get:JvmName("isXtream")
    val usesApi: Boolean get() = type == "xtream"

    /** The same source: the same server and user for a login, the same link for a playlist. */
    fun matches(other: Account): Boolean =
        if (usesApi) other.usesApi && serverUrl.equals(other.serverUrl, true) && username == other.username
        else !other.usesApi && m3u == other.m3u

    fun toJson(): String = JSONObject().put("type", type).put("name", name).put("server", serverUrl)
        .put("username", username).put("password", password).put("m3u", m3u).put("id", id).toString()

    companion object {
        fun fromJson(json: String): Account {
            val o = JSONObject(json)
            return Account(
                o.optString("type", "xtream"), o.optString("name"), o.optString("server"),
                o.optString("username"), o.optString("password"), o.optString("m3u"), o.optString("id"),
            )
        }

        /**
         * A typed login: with a user name the server address becomes a provider login (scheme added
         * when missing, trailing slashes dropped); without one the address is taken as an M3U link.
         * Null when no address was typed.
         */
        fun fromLogin(server: String, user: String, pass: String): Account? {
            var address = server.trim()
            if (address.isEmpty()) return null
            if (!address.contains("://")) address = "http://$address"
            if (user.isBlank()) return Account("m3u", m3u = address)
            return Account("xtream", serverUrl = address.trimEnd('/'), username = user.trim(), password = pass)
        }

        /**
         * The account sent by the phone when pairing: a JSON object with "server", "username" and
         * "password", or "m3u" for a playlist link, and optionally "name".
         */
        fun parse(payload: String): Account {
            val o = JSONObject(payload)
            val account = fromLogin(o.optString("server").ifEmpty { o.optString("m3u") }, o.optString("username"), o.optString("password"))
                ?: throw JSONException("The paired account has no server or playlist link.")
            return account.copy(name = o.optString("name"))
        }
    }
}
