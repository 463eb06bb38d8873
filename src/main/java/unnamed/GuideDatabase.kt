// One account's TV guide from XMLTV: which guide channel each catalogue channel is, and its programmes.
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Locale

/**
 * XmltvImporter rebuilds both tables. channel maps a lookup key to a guide channel id: "id:" plus
 * the lowercased guide id, or "n:" plus the normalised display name. programme holds the rows.
 */
class GuideDatabase(context: Context, account: String) :
    SQLiteOpenHelper(context, "guide-${account.ifEmpty { "main" }}.db", null, 1) {

    init {
        // Readers keep seeing the old guide while XmltvImporter rewrites it in one transaction.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE channel(key TEXT PRIMARY KEY, channel TEXT)")
        db.execSQL("CREATE TABLE programme(channel TEXT, start INTEGER, stop INTEGER, title TEXT, descr TEXT)")
        db.execSQL("CREATE INDEX programme_channel ON programme(channel, start)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * The guide rows of a catalogue channel in start order, found through its guide id or else
     * through its name normalised the way XmltvImporter matches display names.
     */
    fun programmesFor(item: Programme): List<Broadcast> {
        val keys = listOf("id:" + item.epgId.lowercase(Locale.ROOT), "n:" + TitleParser.normalize(item.name))
        val out = ArrayList<Broadcast>()
        readableDatabase.rawQuery(
            "SELECT title, start, stop, descr FROM programme WHERE channel = (SELECT channel FROM channel " +
                "WHERE key IN (?, ?) ORDER BY key LIMIT 1) ORDER BY start",
            keys.toTypedArray(),
        ).use { c ->
            while (c.moveToNext()) {
                out += Broadcast(title = c.getString(0) ?: "", startMs = c.getLong(1), endMs = c.getLong(2), description = c.getString(3) ?: "")
            }
        }
        return out
    }
}
