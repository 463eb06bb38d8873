// Stand-in for SubDL: its search API (api.subdl.com/api/v1/subtitles) and its file server (dl.subdl.com), which
// sends real zip archives built with java.util.zip from the .srt files in stubs/data/subtitles/files/. One server
// answers both; point Endpoints.subdlApi and Endpoints.subdlCdn at baseUrl(). Searches are computed from
// stubs/data/subtitles/titles.tsv and subtitles.tsv.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Both data tables are read once, in the constructor; handle sends /api/v1/subtitles to search,
 * /subtitle/….zip to download, and anything else to a plain 404. search needs an api_key (403
 * without one) and one of film_name, tmdb_id or imdb_id. It filters titles on every parameter
 * given, then lists each title's subtitles by language, season, episode (season packs match any
 * episode) and full_season. subs_per_page (default 10, at most 30) caps the list across all titles
 * together. A failed search still answers 200, with status false. download finds the sd_id-id pair
 * and builds the zip in memory on each request.
 */
public final class SubdlServer extends StubServer {
    record Title(long sdId, String type, String name, int year, long tmdb, String imdb) {}
    record Sub(long id, long sdId, int season, int episode, boolean fullSeason, String language, String lang,
               String release, String author, boolean hi, List<String> files) {}

    private final List<Title> titles = new ArrayList<>();
    private final List<Sub> subs = new ArrayList<>();

    private SubdlServer() {
        for (Row r : readTsv("subtitles/titles.tsv")) titles.add(new Title(r.l(0), r.s(1), r.s(2), r.i(3), r.l(4), r.s(5)));
        for (Row r : readTsv("subtitles/subtitles.tsv")) {
            subs.add(new Sub(r.l(0), r.l(1), r.i(2), r.i(3), r.i(4) == 1, r.s(5), r.s(6), r.s(7), r.s(8), r.i(9) == 1,
                Arrays.asList(r.s(10).split(","))));
        }
    }

    public static SubdlServer start() {
        return new SubdlServer().begin();
    }

    /** Where Endpoints.subdlCdn points: the same server. */
    public String downloadBaseUrl() {
        return baseUrl();
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (call.path.equals("/api/v1/subtitles")) {
            search(call);
        } else if (call.path.startsWith("/subtitle/") && call.path.endsWith(".zip")) {
            download(call);
        } else {
            call.text(404, "text/plain", "Not Found");
        }
    }

    private void search(Call call) throws IOException {
        if (call.q("api_key").isEmpty()) {
            call.json(403, Json.write(Json.obj("status", false, "error", "API key is required")));
            return;
        }
        List<String> wanted = TmdbServer.words(call.q("film_name"));
        String type = call.q("type");
        String year = call.q("year");
        if (wanted.isEmpty() && call.q("tmdb_id").isEmpty() && call.q("imdb_id").isEmpty()) {
            call.json(200, Json.write(Json.obj("status", false, "error", "film_name, tmdb_id or imdb_id is required")));
            return;
        }
        List<Title> found = new ArrayList<>();
        for (Title t : titles) {
            if (!type.isEmpty() && !type.equals(t.type)) continue;
            if (!year.isEmpty() && !year.equals(String.valueOf(t.year))) continue;
            if (!call.q("tmdb_id").isEmpty() && !call.q("tmdb_id").equals(String.valueOf(t.tmdb))) continue;
            if (!call.q("imdb_id").isEmpty() && !call.q("imdb_id").equalsIgnoreCase(t.imdb)) continue;
            if (!wanted.isEmpty() && !nameMatches(wanted, t)) continue;
            found.add(t);
        }
        if (found.isEmpty()) {
            call.json(200, Json.write(Json.obj("status", false, "error", "Can't find movie or tv")));
            return;
        }
        List<String> languages = new ArrayList<>();
        for (String l : call.q("languages").split(",")) if (!l.isBlank()) languages.add(l.trim().toUpperCase(Locale.ROOT));
        int season = call.q("season_number").isEmpty() ? 0 : Integer.parseInt(call.q("season_number"));
        int episode = call.q("episode_number").isEmpty() ? 0 : Integer.parseInt(call.q("episode_number"));
        boolean fullSeasonOnly = "1".equals(call.q("full_season"));
        int perPage = call.q("subs_per_page").isEmpty() ? 10 : Math.min(30, Integer.parseInt(call.q("subs_per_page")));

        List<Object> results = new ArrayList<>();
        List<Object> subtitles = new ArrayList<>();
        for (Title t : found) {
            results.add(Json.obj(
                "sd_id", t.sdId,
                "type", t.type,
                "name", t.name,
                "imdb_id", t.imdb,
                "tmdb_id", t.tmdb,
                "first_air_date", t.type.equals("tv") ? t.year + "-01-01" : null,
                "slug", String.join("-", TmdbServer.words(t.name)),
                "release_date", t.type.equals("movie") ? t.year + "-01-01" : null,
                "year", t.year));
            for (Sub s : subs) {
                if (s.sdId != t.sdId || subtitles.size() >= perPage) continue;
                if (!languages.isEmpty() && !languages.contains(s.language)) continue;
                // A season pack answers for every episode of its season.
                if (season > 0 && s.season != season) continue;
                if (episode > 0 && !(s.episode == episode || s.fullSeason)) continue;
                if (fullSeasonOnly && !s.fullSeason) continue;
                Map<String, Object> o = Json.obj(
                    "release_name", s.release,
                    "name", "SUBDL::" + String.join("-", TmdbServer.words(t.name)) + "-" + s.lang + ".zip",
                    "lang", s.lang,
                    "author", s.author,
                    "url", "/subtitle/" + s.sdId + "-" + s.id + ".zip",
                    "subtitle_page", "/s/info/" + s.sdId + "/" + s.id,
                    "season", s.season,
                    "episode", t.type.equals("tv") && !s.fullSeason ? (Object) s.episode : null,
                    "language", s.language,
                    "hi", s.hi,
                    "episode_from", s.fullSeason ? (Object) 1 : null,
                    "episode_end", 0,
                    "full_season", s.fullSeason);
                subtitles.add(o);
            }
        }
        call.json(200, Json.write(Json.obj("status", true, "results", results, "subtitles", subtitles)));
    }

    /**
     * Every word of the asked name must start a word of the title; the title's own year and an episode marker
     * such as "s01e02" in the asked name are let through, as the site's search does.
     */
    private static boolean nameMatches(List<String> wanted, Title t) {
        List<String> words = TmdbServer.words(t.name);
        for (String w : wanted) {
            if (w.equals(String.valueOf(t.year)) || w.matches("s\\d+e\\d+")) continue;
            boolean hit = false;
            for (String tw : words) if (tw.startsWith(w)) { hit = true; break; }
            if (!hit) return false;
        }
        return true;
    }

    /** /subtitle/{sd_id}-{subtitle_id}.zip: the subtitle's files, zipped in the listed order. */
    private void download(Call call) throws IOException {
        String name = call.path.substring("/subtitle/".length(), call.path.length() - 4);
        Sub sub = null;
        for (Sub s : subs) if (name.equals(s.sdId + "-" + s.id)) sub = s;
        if (sub == null) {
            call.text(404, "text/plain", "Not Found");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String f : sub.files) {
                zip.putNextEntry(new ZipEntry(f));
                zip.write(readData("subtitles/files/" + f));
                zip.closeEntry();
            }
        }
        call.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + ".zip\"");
        call.send(200, "application/zip", out.toByteArray());
    }
}
