/*
 * Stores a playlist catalogue in SQLite: items, favourites, playback positions and a watched
 * history, and answers listing, search and recommendation queries over them. Most reads end in
 * queryRaw, which builds one SELECT and turns each row into a Programme through readItem, so the
 * column order of that SELECT and readItem must stay in step. Group lists and favourite names are
 * cached per ContentType in two concurrent maps; anything that rewrites item or favourite rows
 * must clear the matching cache. Playlist imports go through replaceItems, which deletes, rewrites
 * and reorders rows inside one transaction.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class CatalogDatabase extends SQLiteOpenHelper {
    /**
     * Shared helper that derives the database file name for an account.
     */
    public static final DatabaseNames NAMES = new DatabaseNames(null);

    /**
     * Caches getGroups results per ContentType; cleared by replaceItems and deleteKind, so it is
     * stale only until the item table is rewritten.
     */
    public final ConcurrentHashMap groupCache = new ConcurrentHashMap();
    /**
     * Caches getFavouriteNames results per ContentType; toggleFavourite removes the entry for the
     * kind it changes.
     */
    public final ConcurrentHashMap favouriteCache = new ConcurrentHashMap();

    /**
     * Schema version 3 decides which onUpgrade steps run. The getClass calls throw
     * NullPointerException early on null arguments. Write-ahead logging lets reads continue while
     * an import transaction writes.
     */
    public CatalogDatabase(Context context, String name) {
        super(context, name, null, 3);
        context.getClass();
        name.getClass();
        this.setWriteAheadLoggingEnabled(true);
    }

    /**
     * Bit 8 of n selects the default for sort, which is false; for example n = 8 ignores the
     * passed sort and orders by orderBy(kind, false).
     */
    public static List queryFavourites$default(CatalogDatabase self, ContentType kind, String group, Set excluded, boolean sort, int n, Object object) {
        return self.queryFavourites(kind, group, excluded, (n & 8) != 0 ? false : sort);
    }

    /**
     * Bit 32 replaces limit with 120 and bit 64 replaces excludeFavourites with false; recommend
     * passes n = 64 with an explicit limit of 800.
     */
    public static List queryItems$default(CatalogDatabase self, ContentType kind, String group, Set excluded, boolean sortByName, int offset, int limit, boolean excludeFavourites, int n, Object object) {
        return self.queryItems(kind, group, excluded, sortByName, offset, (n & 32) != 0 ? 120 : limit, (n & 64) != 0 ? false : excludeFavourites);
    }

    /**
     * Returns the same clause for every term; the term itself is bound later as a LIKE argument,
     * so value is only null-checked.
     */
    public static CharSequence searchClause(String value) {
        value.getClass();
        return "search LIKE ?";
    }

    /**
     * Bit 16 replaces offset with 0; every caller here passes 16.
     */
    public static List queryRaw$default(CatalogDatabase self, String where, List args, String order, int limit, int offset, int n, Object object) {
        return self.queryRaw(where, args, order, limit, (n & 16) != 0 ? 0 : offset);
    }

    /**
     * Bit 4 makes kind null, which search treats as all kinds but ordinal 3, and bit 8 sets limit
     * to 200.
     */
    public static List search$default(CatalogDatabase self, String query, Set excluded, ContentType kind, int limit, int n, Object object) {
        return self.search(query, excluded, (n & 4) != 0 ? null : kind, (n & 8) != 0 ? 200 : limit);
    }

    /**
     * Bit 1 replaces limit with 12.
     */
    public static List getRecentWatched$default(CatalogDatabase self, int limit, int n, Object object) {
        return self.getRecentWatched((n & 1) != 0 ? 12 : limit);
    }

    /**
     * Returns the items of a kind whose name is a favourite, capped at 500. The cached name set
     * lets it skip SQL entirely when there are no favourites; otherwise the filter from
     * buildFilter gains a subquery on the favourite table, with the kind ordinal written inline
     * because it is an int.
     */
    public final List<Programme> queryFavourites(ContentType kind, String group, Set excluded, boolean sort) {
        kind.getClass();
        excluded.getClass();
        Set names = this.getFavouriteNames(kind);
        if (names.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        Pair filtered = this.buildFilter(kind, group, excluded);
        String where = (String) filtered.component1();
        List args = (List) filtered.component2();
        return CatalogDatabase.queryRaw$default(this, where + " AND name IN (SELECT name FROM favourite WHERE kind = " + kind.ordinal() + ")", args, this.orderBy(kind, sort), 500, 0, 16, null);
    }

    /**
     * Builds the WHERE text and its bound arguments in the same order: the kind ordinal first,
     * then either one group or every excluded group. A non-null group wins and the excluded set is
     * then ignored. Example: excluded {"A","B"} gives "kind = ? AND grp NOT IN (?,?)" with args
     * [ordinal, A, B]; iteration order of the set decides the order of the two, which does not
     * matter for NOT IN.
     */
    public final Pair buildFilter(ContentType kind, String group, Set excluded) {
        Collection args = CollectionsKt.mutableListOf(new String[]{String.valueOf(kind.ordinal())});
        String where;
        if (group != null) {
            args.add(group);
            where = "kind = ? AND grp = ?";
        } else if (!excluded.isEmpty()) {
            where = "kind = ? AND grp NOT IN (" + this.placeholders(excluded.size()) + ")";
            CollectionsKt.addAll(args, excluded);
        } else {
            where = "kind = ?";
        }
        return TuplesKt.to(where, args);
    }

    /**
     * Forgets one key in both the watched history and the saved position, two separate deletes
     * outside a transaction.
     */
    public final void clearProgressFor(String key) {
        key.getClass();
        this.getWritableDatabase().delete("watched", "key = ?", new String[]{key});
        this.getWritableDatabase().delete("progress", "key = ?", new String[]{key});
    }

    public final void clearAllProgress() {
        this.getWritableDatabase().delete("watched", null, null);
        this.getWritableDatabase().delete("progress", null, null);
    }

    /**
     * Returns the distinct non-blank groups of a kind in the order of their first item.
     * putIfAbsent means that when two threads load at once, both return whichever list was stored
     * first.
     */
    public final List<String> getGroups(ContentType kind) {
        kind.getClass();
        ConcurrentHashMap cache = this.groupCache;
        Object result = cache.get(kind);
        if (result == null) {
            // Ordering by MIN(ord) follows the group prefix that reorderGroups writes into ord for
            // LIVE items.
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT grp FROM item WHERE kind = ? AND grp != '' GROUP BY grp ORDER BY MIN(ord)", new String[]{String.valueOf(kind.ordinal())});
            List list;
            try {
                List groups = CollectionsKt.createListBuilder();
                while (cursor.moveToNext()) {
                    String string = cursor.getString(0);
                    string.getClass();
                    groups.add(string);
                }
                // The catch rethrows after closing the cursor with the failure attached; the
                // normal path closes it below.
                list = CollectionsKt.build(groups);
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } finally {
                    CloseableKt.closeFinally(cursor, throwable);
                }
            }
            CloseableKt.closeFinally(cursor, null);
            result = cache.putIfAbsent(kind, list);
            if (result == null) {
                result = list;
            }
        }
        return (List) result;
    }

    /**
     * Favourites are matched by kind and name, not by row id, so they survive replaceItems
     * deleting and reinserting the items.
     */
    public final boolean isFavourite(Programme item) {
        item.getClass();
        return this.getFavouriteNames(item.kind()).contains(item.name());
    }

    /**
     * Reads one row of the SELECT in queryRaw; indexes 0 to 12 must match that column list. Text
     * columns that are NULL become empty strings so Programme never holds null for them, while
     * name is required and throws if NULL. archive is true only for the stored value 1.
     */
    public final Programme readItem(Cursor cursor) {
        long id = cursor.getLong(0);
        ContentType contentType = ContentType.byId().get(cursor.getInt(1));
        String name = cursor.getString(2);
        name.getClass();
        String badge = cursor.getString(3);
        if (badge == null) {
            badge = "";
        }
        String group = cursor.getString(4);
        if (group == null) {
            group = "";
        }
        String logo = cursor.getString(5);
        if (logo == null) {
            logo = "";
        }
        String url = cursor.getString(6);
        if (url == null) {
            url = "";
        }
        String remoteId = cursor.getString(7);
        if (remoteId == null) {
            remoteId = "";
        }
        String ext = cursor.getString(8);
        if (ext == null) {
            ext = "";
        }
        double rating = cursor.getDouble(9);
        long added = cursor.getLong(10);
        boolean archive = cursor.getInt(11) == 1;
        String epg = cursor.getString(12);
        if (epg == null) {
            epg = "";
        }
        return new Programme(id, contentType, name, badge, group, logo, url, remoteId, ext, rating, added, archive, epg);
    }

    /**
     * Returns n question marks joined by commas, e.g. n = 3 gives "?,?,?" and n = 0 gives an empty
     * string; buildFilter only calls it with a non-empty set.
     */
    public final String placeholders(int n) {
        ArrayList arrayList = new ArrayList(n);
        int i = 0;
        while (i < n) {
            i = i + 1;
            arrayList.add("?");
        }
        return CollectionsKt.joinToString(arrayList, ",", "", "", -1, "...", null);
    }

    /**
     * sortByName uses the stored sort key; otherwise MOVIE and SERIES show the newest added first
     * with playlist order as tiebreak, and every other kind keeps playlist order.
     */
    public final String orderBy(ContentType kind, boolean sortByName) {
        return sortByName ? "sort" : (kind != ContentType.MOVIE && kind != ContentType.SERIES ? "ord" : "added DESC, ord");
    }

    /**
     * Adds the NOT IN favourite subquery only when this kind has favourites, so the common case
     * avoids the subquery. Arguments still come only from buildFilter, as the subquery binds
     * nothing.
     */
    public final List<Programme> queryItems(ContentType kind, String group, Set excluded, boolean sortByName, int offset, int limit, boolean excludeFavourites) {
        kind.getClass();
        excluded.getClass();
        Pair filtered = this.buildFilter(kind, group, excluded);
        String where = (String) filtered.component1();
        List args = (List) filtered.component2();
        String effectiveWhere = excludeFavourites && !this.getFavouriteNames(kind).isEmpty() ? where + " AND name NOT IN (SELECT name FROM favourite WHERE kind = " + kind.ordinal() + ")" : where;
        return this.queryRaw(effectiveWhere, args, this.orderBy(kind, sortByName), limit, offset);
    }

    /**
     * Returns 0 when no position was saved for the key.
     */
    public final long getPosition(String key) {
        key.getClass();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT position FROM progress WHERE key = ?", new String[]{key});
        long position;
        try {
            position = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        CloseableKt.closeFinally(cursor, null);
        return position;
    }

    /**
     * where and order are pasted into the SQL as given and args bind only the placeholders inside
     * where, so every caller must supply exactly as many args as question marks. Rows come back in
     * cursor order and the cursor is closed on both paths.
     */
    public final List<Programme> queryRaw(String where, List args, String order, int limit, int offset) {
        String sql = "SELECT id, kind, name, badge, grp, logo, url, remote_id, ext, rating, added, archive, epg FROM item WHERE " + where + " ORDER BY " + order + " LIMIT " + limit + " OFFSET " + offset;
        Cursor cursor = this.getReadableDatabase().rawQuery(sql, (String[]) args.toArray(new String[0]));
        List items;
        try {
            List rows = CollectionsKt.createListBuilder();
            while (cursor.moveToNext()) {
                rows.add(this.readItem(cursor));
            }
            items = CollectionsKt.build(rows);
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        CloseableKt.closeFinally(cursor, null);
        return items;
    }

    /**
     * Loads up to 2000 archived items of kind ordinal 0 and drops those in excluded groups in
     * memory, so fewer than 2000 may be returned even when more rows match.
     */
    public final List<Programme> getArchivedExcluding(Set excluded) {
        excluded.getClass();
        Iterable archived = CatalogDatabase.queryRaw$default(this, "kind = 0 AND archive = 1", CollectionsKt.emptyList(), "ord", 2000, 0, 16, null);
        ArrayList result = new ArrayList();
        for (Object element : archived) {
            if (excluded.contains(((Programme) element).group())) continue;
            result.add(element);
        }
        return result;
    }

    /**
     * Builds a taste set from the groups of this kind's favourites and of the last 30 watched
     * entries of the same kind. Candidates are up to 800 non-favourite items with a logo; those
     * rated at least 6.5 are used alone only when there are at least limit of them, otherwise all
     * candidates are used. Example: limit 10 with 7 highly rated items falls back to every
     * candidate. Results are then shuffled, taste groups moved first, and titles with the same
     * titleKey reduced to their first occurrence.
     */
    public final List<Programme> recommend(ContentType kind, Set excluded, int limit) {
        kind.getClass();
        excluded.getClass();
        HashSet taste = new HashSet();
        Iterator favourites = CatalogDatabase.queryFavourites$default(this, kind, null, excluded, false, 8, null).iterator();
        while (favourites.hasNext()) {
            taste.add(((Programme) favourites.next()).group());
        }
        // Only 30 entries are read across all kinds, then filtered to this kind, so fewer may
        // contribute.
        Iterable recent = this.getRecentWatched(30);
        ArrayList watched = new ArrayList();
        for (Object element : recent) {
            if (((WatchedItem) element).getItem().kind() == kind) {
                watched.add(element);
            }
        }
        int watchedCount = watched.size();
        int index = 0;
        while (index < watchedCount) {
            Object element = watched.get(index);
            index++;
            taste.add(((WatchedItem) element).getItem().group());
        }
        Set favs = this.getFavouriteNames(kind);
        Iterable all = CatalogDatabase.queryItems$default(this, kind, null, excluded, false, 0, 800, false, 64, null);
        ArrayList candidates = new ArrayList();
        for (Object element : all) {
            Programme it = (Programme) element;
            if (!favs.contains(it.name()) && it.logo().length() > 0) {
                candidates.add(element);
            }
        }
        ArrayList best = new ArrayList();
        int candidateCount = candidates.size();
        int position = 0;
        while (position < candidateCount) {
            Object element = candidates.get(position);
            position++;
            if (((Programme) element).rating() >= 6.5) {
                best.add(element);
            }
        }
        // Shuffle with a seed that changes once a day, then put items from known groups first.
        Iterable ordered = CollectionsKt.sortedWith(CollectionsKt.shuffled(best.size() >= limit ? best : candidates,
                new Random(System.currentTimeMillis() / 86400000L + kind.ordinal())), new FavouriteFirstComparator(taste));
        // Deduplication runs after ordering, so the copy kept is the one ranked highest.
        HashSet seenTitles = new HashSet();
        ArrayList distinct = new ArrayList();
        for (Object element : ordered) {
            Programme it = (Programme) element;
            if (seenTitles.add(TitleParser.INSTANCE.titleKey(it.name()))) {
                distinct.add(element);
            }
        }
        return CollectionsKt.take(distinct, limit);
    }

    /**
     * Replaces every item of the given kinds in one transaction: delete, let the callback write
     * through an ItemWriter, optionally require at least one row, reorder LIVE groups, then
     * commit. Any throw, including EmptyPlaylistException, skips setTransactionSuccessful, so
     * endTransaction rolls the deletes back and the old rows remain. The group cache is cleared
     * either way.
     */
    public final void replaceItems(ContentType[] kinds, boolean strict, kotlin.jvm.functions.Function1<ItemWriter, kotlin.Unit> callback) {
        try {
            kinds.getClass();
            callback.getClass();
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                for (ContentType kind : kinds) {
                    db.delete("item", "kind = ?", new String[]{String.valueOf(kind.ordinal())});
                }
                // The writer shares this transaction's database handle, so it is only meaningful
                // inside the callback.
                ItemWriter writer = new ItemWriter(db);
                callback.invoke(writer);
                if (strict) {
                    // Fails only when none of the replaced kinds received any item.
                    boolean anyWritten = false;
                    int kindCount = kinds.length;
                    int kindIndex = 0;
                    while (kindIndex < kindCount) {
                        ContentType kind = kinds[kindIndex];
                        if (writer.countOf(kind) != 0) {
                            anyWritten = true;
                            break;
                        }
                        kindIndex = kindIndex + 1;
                    }
                    if (!anyWritten) {
                        throw new EmptyPlaylistException();
                    }
                }
                // Reordering runs inside the transaction so the group prefixes are committed
                // together with the new rows.
                if (ArraysKt.contains(kinds, ContentType.LIVE)) {
                    this.reorderGroups(db);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                this.groupCache.clear();
            }
            try {
                // ANALYZE refreshes the query planner statistics after the bulk change; a failure
                // here is caught and ignored, since the data is already committed.
                db.execSQL("ANALYZE item");
            } catch (Throwable throwable) {
                ResultKt.createFailure(throwable);
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, letting the checked
            // EmptyPlaylistException leave a method that does not declare it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so a key keeps one row. A position
     * of 0 also removes the watched entry, so restarting from the beginning drops it from the
     * recent list.
     */
    public final void savePosition(String key, long ms) {
        key.getClass();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("position", ms);
        db.insertWithOnConflict("progress", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        if (ms == 0L) {
            this.getWritableDatabase().delete("watched", "key = ?", new String[]{key});
        }
    }

    /**
     * Counts the same rows getArchivedExcluding filters from, before any group exclusion.
     */
    public final int countArchived() {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM item WHERE kind = 0 AND archive = 1", null);
        int n;
        try {
            cursor.moveToFirst();
            n = cursor.getInt(0);
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        CloseableKt.closeFinally(cursor, null);
        return n;
    }

    /**
     * Replaces any earlier row for the key; at records the current time and is what
     * getRecentWatched orders by. item stores the serialised form that Programme.FACTORY.parse
     * reads back.
     */
    public final void saveWatched(String key, Programme item, float fraction) {
        key.getClass();
        item.getClass();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("item", item.storageKey());
        v.put("done", Float.valueOf(fraction));
        v.put("at", System.currentTimeMillis());
        db.insertWithOnConflict("watched", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads LIVE groups ordered by the earliest playlist position of their items, taking ord
     * modulo 10,000,000 so a prefix from an earlier run does not affect the order. Named groups go
     * through ChannelTagger.sortChannels and the blank group is always last. Each group's index
     * then becomes the high part of ord for all its items.
     */
    public final void reorderGroups(SQLiteDatabase db) {
        int kindId = ContentType.LIVE.ordinal();
        Cursor cursor = db.rawQuery("SELECT grp FROM item WHERE kind = " + kindId + " GROUP BY grp ORDER BY MIN(ord % 10000000)", null);
        List ordered;
        try {
            List groups = CollectionsKt.createListBuilder();
            while (cursor.moveToNext()) {
                String string = cursor.getString(0);
                if (string == null) {
                    string = "";
                }
                groups.add(string);
            }
            ordered = CollectionsKt.build(groups);
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        CloseableKt.closeFinally(cursor, null);
        ChannelTagger channelTagger = ChannelTagger.INSTANCE;
        ArrayList named = new ArrayList();
        for (Object group : ordered) {
            if (((String) group).length() > 0) {
                named.add(group);
            }
        }
        List sorted = channelTagger.sortChannels(named);
        Collection blank = new ArrayList();
        for (Object group : ordered) {
            if (((String) group).length() == 0) {
                blank.add(group);
            }
        }
        // The group's position goes into the high part of ord, the item's position within the playlist stays in the low part.
        Iterator iterator = CollectionsKt.plus(sorted, blank).iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Object next = iterator.next();
            int nextIndex = index + 1;
            // Guards against the index wrapping negative after Integer.MAX_VALUE groups.
            if (index < 0) {
                CollectionsKt.throwCountOverflow();
            }
            String grp = (String) next;
            // Example: an item with ord 15 in the group at index 2 becomes 20000015; a later run
            // keeps 15 and swaps the prefix. The low part holds positions up to 9,999,999.
            db.execSQL("UPDATE item SET ord = ? * 10000000 + ord % 10000000 WHERE kind = " + kindId + " AND grp = ?", new Object[]{Integer.valueOf(index), grp});
            index = nextIndex;
        }
    }

    /**
     * Direct search first requires every space-separated normalised term to appear in the search
     * column, ranked by exact match, then prefix match of the whole normalised query, then kind
     * and sort key. Empty normalised input returns nothing. With fewer than 12 hits after group
     * exclusion and a query of at least 4 characters, titles are also scanned with
     * TitleParser.matches and those extra hits are appended after the direct ones.
     */
    public final List<Programme> search(String query, Set excluded, ContentType kind, int limit) {
        query.getClass();
        excluded.getClass();
        TitleParser titleParser = TitleParser.INSTANCE;
        String needle = titleParser.normalize(query);
        if (needle.length() == 0) {
            return CollectionsKt.emptyList();
        }
        Iterable words = StringsKt.split(query, new char[]{' '}, false, 0);
        ArrayList terms = new ArrayList(CollectionsKt.collectionSizeOrDefault(words, 10));
        for (String word : (Iterable<String>) words) {
            terms.add(titleParser.normalize(word));
        }
        ArrayList nonBlank = new ArrayList();
        int termCount = terms.size();
        int termIndex = 0;
        while (termIndex < termCount) {
            Object term = terms.get(termIndex);
            termIndex++;
            if (((String) term).length() > 0) {
                nonBlank.add(term);
            }
        }
        // A null kind searches every kind except ordinal 3; the value is an int, so it is written
        // inline.
        String kindClause = kind == null ? "kind != 3" : "kind = " + kind.ordinal();
        String whereText = CollectionsKt.joinToString(nonBlank, " AND ", "", "", -1, "...", value -> searchClause((String) value));
        String where = new StringBuilder(kindClause).append(" AND ").append(whereText).toString();
        ArrayList likeArgs = new ArrayList(CollectionsKt.collectionSizeOrDefault(nonBlank, 10));
        int nonBlankCount = nonBlank.size();
        int likeIndex = 0;
        while (likeIndex < nonBlankCount) {
            Object term = nonBlank.get(likeIndex);
            likeIndex++;
            likeArgs.add("%" + (String) term + "%");
        }
        // The whole query is placed as an SQL string literal in the ORDER BY, so its single quotes
        // are doubled.
        String quoted = needle.replace("'", "''");
        String order = "CASE WHEN search = '" + quoted + "' THEN 0 WHEN search LIKE '" + quoted + "%' THEN 1 ELSE 2 END, kind, sort";
        Iterable found = CatalogDatabase.queryRaw$default(this, where, likeArgs, order, limit, 0, 16, null);
        ArrayList hits = new ArrayList();
        for (Object element : found) {
            if (excluded.contains(((Programme) element).group())) continue;
            hits.add(element);
        }
        // Example: 5 direct hits for a 3-character query return as they are, because short needles
        // skip the fuzzy scan.
        if (hits.size() >= 12 || needle.length() < 4) {
            return hits;
        }
        // Few direct hits: scan the titles for fuzzy matches.
        HashSet seen = new HashSet();
        int hitCount = hits.size();
        int hitIndex = 0;
        while (hitIndex < hitCount) {
            Object element = hits.get(hitIndex);
            hitIndex++;
            seen.add(((Programme) element).id());
        }
        ArrayList extra = new ArrayList();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT id, search FROM item WHERE ".concat(kindClause), null);
        int scanned = 0;
        try {
            // The scan stops at 60 extra ids or once the counter reaches 25000, so at most 24,999
            // rows are examined; the counter only advances while fewer than 60 have been found.
            while (cursor.moveToNext() && extra.size() < 60 && ++scanned < 25000) {
                if (seen.contains(cursor.getLong(0))) continue;
                String string = cursor.getString(1);
                string.getClass();
                if (TitleParser.INSTANCE.matches(needle, string)) {
                    extra.add(cursor.getLong(0));
                }
            }
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        CloseableKt.closeFinally(cursor, null);
        if (extra.isEmpty()) {
            return hits;
        }
        // Ids are longs read from the database and are joined into the IN list; results are capped
        // at 60 and ordered by kind and sort key, not by match quality.
        Iterable fuzzy = CatalogDatabase.queryRaw$default(this, "id IN (" + CollectionsKt.joinToString(extra, ",", "", "", -1, "...", null) + ")", CollectionsKt.emptyList(), "kind, sort", 60, 0, 16, null);
        Collection fuzzyHits = new ArrayList();
        for (Object element : fuzzy) {
            if (excluded.contains(((Programme) element).group())) continue;
            fuzzyHits.add(element);
        }
        return CollectionsKt.plus(hits, fuzzyHits);
    }

    /**
     * Deletes first and inserts only when nothing was deleted, so one call flips the state.
     * Returns true when the item is now a favourite. The cache entry for its kind is dropped so
     * the next read reloads it.
     */
    public final boolean toggleFavourite(Programme item) {
        item.getClass();
        String[] selection = new String[]{String.valueOf(item.kind().ordinal()), item.name()};
        boolean removed = this.getWritableDatabase().delete("favourite", "kind = ? AND name = ?", selection) > 0;
        if (!removed) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("kind", item.kind().ordinal());
            v.put("name", item.name());
            db.insert("favourite", null, v);
        }
        this.favouriteCache.remove(item.kind());
        return !removed;
    }

    /**
     * For each name, looks up the first kind-0 item by playlist order whose sort key and name both
     * match; the sort key lets the lookup use the kind and sort index. Missing names are skipped,
     * and the output keeps the input order.
     */
    public final List<Programme> findByNames(List<String> names) {
        names.getClass();
        ArrayList result = new ArrayList();
        Iterator iterator = names.iterator();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            List list = CatalogDatabase.queryRaw$default(this, "kind = 0 AND sort = ? AND name = ?", CollectionsKt.listOf(new String[]{TitleParser.INSTANCE.sortKey(name), name}), "ord", 1, 0, 16, null);
            Programme programme = (Programme) CollectionsKt.firstOrNull(list);
            if (programme == null) continue;
            result.add(programme);
        }
        return result;
    }

    /**
     * Favourites and progress keep their rows; only items and the group cache are cleared.
     */
    public final void deleteKind(ContentType kind) {
        kind.getClass();
        this.getWritableDatabase().delete("item", "kind = ?", new String[]{String.valueOf(kind.ordinal())});
        this.groupCache.clear();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.getClass();
        // ord, sort and search are written by ItemWriter but never read back by readItem; they
        // exist for ordering and lookup.
        db.execSQL("CREATE TABLE item(id INTEGER PRIMARY KEY, kind INTEGER, name TEXT, badge TEXT, grp TEXT, logo TEXT, url TEXT, remote_id TEXT, ext TEXT, rating REAL, added INTEGER, archive INTEGER, ord INTEGER, sort TEXT, search TEXT, epg TEXT)");
        db.execSQL("CREATE INDEX item_order ON item(kind, ord)");
        db.execSQL("CREATE INDEX item_group ON item(kind, grp, ord)");
        db.execSQL("CREATE INDEX item_name ON item(kind, sort)");
        db.execSQL("CREATE INDEX item_added ON item(kind, added)");
        // The composite key makes (kind, name) unique, which toggleFavourite relies on to find the
        // one row to remove.
        db.execSQL("CREATE TABLE favourite(kind INTEGER, name TEXT, PRIMARY KEY(kind, name))");
        db.execSQL("CREATE TABLE progress(key TEXT PRIMARY KEY, position INTEGER)");
        this.createWatchedTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.getClass();
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE item ADD COLUMN epg TEXT");
            this.createWatchedTable(db);
        }
        if (oldVersion < 3) {
            // Rewrites existing LIVE ord values into the group-prefixed layout that getGroups and
            // the ordering now expect.
            this.reorderGroups(db);
        }
    }

    /**
     * Rows whose item text Programme.FACTORY.parse rejects are skipped, so the list can be shorter
     * than limit. limit is an int, so it is written into the SQL directly.
     */
    public final List<WatchedItem> getRecentWatched(int limit) {
        String query = "SELECT key, item, done FROM watched ORDER BY at DESC LIMIT " + limit;
        Cursor cursor = this.getReadableDatabase().rawQuery(query, null);
        List watched;
        try {
            List rows = CollectionsKt.createListBuilder();
            while (cursor.moveToNext()) {
                Programme.Factory factory = Programme.FACTORY;
                String string = cursor.getString(1);
                string.getClass();
                Programme item = factory.parse(string);
                if (item == null) continue;
                rows.add(new WatchedItem(Objects.requireNonNull(cursor.getString(0)), item, cursor.getFloat(2)));
            }
            watched = CollectionsKt.build(rows);
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        CloseableKt.closeFinally(cursor, null);
        return watched;
    }

    public final int countItems(ContentType kind) {
        kind.getClass();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM item WHERE kind = ?", new String[]{String.valueOf(kind.ordinal())});
        int n;
        try {
            cursor.moveToFirst();
            n = cursor.getInt(0);
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(cursor, throwable);
            }
        }
        CloseableKt.closeFinally(cursor, null);
        return n;
    }

    /**
     * Shared by onCreate and the version 2 upgrade so both create the same table.
     */
    public final void createWatchedTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE watched(key TEXT PRIMARY KEY, item TEXT, done REAL, at INTEGER)");
    }

    /**
     * Returns EPISODE items whose remote_id equals series, by sort key, capped at 5000.
     */
    public final List<Programme> findEpisodes(String series) {
        series.getClass();
        return CatalogDatabase.queryRaw$default(this, "kind = ? AND remote_id = ?", CollectionsKt.listOf(new String[]{String.valueOf(ContentType.EPISODE.ordinal()), series}), "sort", 5000, 0, 16, null);
    }

    /**
     * Same load-once pattern as getGroups: the set read from the favourite table is stored with
     * putIfAbsent and kept until toggleFavourite drops it.
     */
    public final Set<String> getFavouriteNames(ContentType kind) {
        kind.getClass();
        ConcurrentHashMap cache = this.favouriteCache;
        Object result = cache.get(kind);
        if (result == null) {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT name FROM favourite WHERE kind = ?", new String[]{String.valueOf(kind.ordinal())});
            Set names;
            try {
                Set builder = SetsKt.createSetBuilder();
                while (cursor.moveToNext()) {
                    String string = cursor.getString(0);
                    string.getClass();
                    builder.add(string);
                }
                names = SetsKt.build(builder);
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } finally {
                    CloseableKt.closeFinally(cursor, throwable);
                }
            }
            CloseableKt.closeFinally(cursor, null);
            result = cache.putIfAbsent(kind, names);
            if (result == null) {
                result = names;
            }
        }
        return (Set) result;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class DatabaseNames {
        public DatabaseNames(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        /**
         * An empty account gives the shared base file name; any other value is inserted before the
         * .db suffix, so each account gets its own file.
         */
        public final String getFileName(String account) {
            account.getClass();
            if (account.length() == 0) {
                return "olive.db";
            }
            return "olive-" + account + ".db";
        }

        public DatabaseNames() {}
    }

    /**
     * Thrown by replaceItems in strict mode when none of the replaced kinds received an item.
     */
    public static final class EmptyPlaylistException extends Exception {
        public EmptyPlaylistException() {
            super("No channels or videos were found in that playlist.");
        }
    }

    /**
     * Inserts rows for replaceItems and numbers them per kind, so ord is each item's position
     * among the items of its kind in the order add was called.
     */
    public final class ItemWriter {
        public final SQLiteDatabase db;
        public final int[] counts;
        public final ContentValues values;

        public ItemWriter(SQLiteDatabase db) {
            db.getClass();
            this.db = db;
            // One counter per ContentType, indexed by ordinal; the size comes from byId, so it
            // must cover every ordinal.
            this.counts = new int[ContentType.byId().size()];
            this.values = new ContentValues();
        }

        public final void add(Programme item) {
            item.getClass();
            // Post-increment: the first item of a kind gets ord 0 and the counter becomes 1, which
            // countOf then reports.
            int ord = counts[item.kind().ordinal()]++;
            // One ContentValues is reused for every row, so it is cleared first and every column
            // is put again on each call.
            values.clear();
            values.put("kind", Integer.valueOf(item.kind().ordinal()));
            values.put("name", item.name());
            values.put("badge", item.badge());
            values.put("grp", item.group());
            values.put("logo", item.logo());
            values.put("url", item.url());
            values.put("remote_id", item.remoteId());
            values.put("ext", item.ext());
            values.put("rating", Double.valueOf(item.rating()));
            values.put("added", Long.valueOf(item.added()));
            values.put("archive", Integer.valueOf(item.archive() ? 1 : 0));
            values.put("ord", Integer.valueOf(ord));
            TitleParser titleParser = TitleParser.INSTANCE;
            values.put("sort", titleParser.sortKey(item.name()));
            // sort and search hold the same derived forms that findByNames and search compute from
            // their input, so lookups compare like with like.
            values.put("search", titleParser.normalize(item.name()));
            values.put("epg", item.epg());
            db.insert("item", null, values);
        }

        public final void insert(Programme item) { add(item); }

        /**
         * Returns how many rows add has inserted for the kind in this writer, not the table count.
         */
        public final int countOf(ContentType kind) {
            kind.getClass();
            return counts[kind.ordinal()];
        }
    }
}
