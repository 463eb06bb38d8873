// Stand-in for an IPTV provider's server (the Xtream-Codes style panel the user types in on the Add screen):
// player_api.php (account check and the catalogue actions), get.php (M3U download), xmltv.php (guide, plain or
// gzip), the stream addresses (/live, /movie, /series, /timeshift) serving short generated WAV files, the
// channel logos and posters, and country guide files under /epg/. Answers are computed from stubs/data/provider/.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Answers every request from tables read once, at construction, from the provider data files. The
 * accounts and the catalogue therefore never change while the server runs; only the clock moves
 * the expiry dates, the added dates and the guide. handle picks a handler by path, and each
 * handler checks the login and its computed status before it answers. A real provider's streams
 * carry video; here every stream is a short generated tone, cached per address. Each channel's
 * guide is its slot list repeated back to back, with each loop starting at a multiple of the
 * loop's total length since the epoch.
 */
public final class ProviderServer extends StubServer {
    record Login(String username, String password, String status, int days, int maxConnections) {}
    record Category(String kind, String id, String name) {}
    record Channel(String id, String category, String name, String epg, int archiveDays, String format, int addedDays) {}
    record GuideChannel(String epg, String name, String country) {}
    record Slot(String title, int minutes, String description) {}
    record Film(String id, String category, String name, int year, String container, double rating, int addedDays,
                int minutes, String genre, String director, String cast, String tmdb, String trailer, int mediaSeconds,
                String plot) {}
    record Series(String id, String category, String name, int year, double rating, int modifiedDays, String genre,
                  String director, String cast, String tmdb, String trailer, String plot) {}
    record Episode(String id, String series, int season, int episode, String title, String container, int minutes,
                   int mediaSeconds, String plot) {}
    /** One computed guide entry. */
    record Show(GuideChannel channel, Slot slot, long start, long stop) {}

    private static final long DAY = 86_400L;
    /** Length of the WAV served for a live channel and for a catch-up programme, in seconds. */
    private static final int LIVE_SECONDS = 10;
    private static final int REPLAY_SECONDS = 12;

    private final List<Login> logins = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();
    private final Map<String, GuideChannel> guideChannels = new LinkedHashMap<>();
    private final Map<String, List<Slot>> slots = new LinkedHashMap<>();
    private final List<Film> films = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();
    private final List<Episode> episodes = new ArrayList<>();
    private final Map<String, byte[]> mediaCache = new ConcurrentHashMap<>();
    private volatile boolean gzipGuide;

    private ProviderServer() {
        for (Row r : readTsv("provider/accounts.tsv")) logins.add(new Login(r.s(0), r.s(1), r.s(2), r.i(3), r.i(4)));
        for (Row r : readTsv("provider/categories.tsv")) categories.add(new Category(r.s(0), r.s(1), r.s(2)));
        for (Row r : readTsv("provider/live.tsv")) {
            channels.add(new Channel(r.s(0), r.s(1), r.s(2), r.s(3), r.i(4), r.s(5), r.i(6)));
        }
        for (Row r : readTsv("provider/channels.tsv")) guideChannels.put(r.s(0), new GuideChannel(r.s(0), r.s(1), r.s(2)));
        for (Row r : readTsv("provider/guide.tsv")) {
            slots.computeIfAbsent(r.s(0), k -> new ArrayList<>()).add(new Slot(r.s(1), r.i(2), r.s(3)));
        }
        for (Row r : readTsv("provider/vod.tsv")) {
            films.add(new Film(r.s(0), r.s(1), r.s(2), r.i(3), r.s(4), r.d(5), r.i(6), r.i(7), r.s(8), r.s(9),
                r.s(10), "0".equals(r.s(11)) ? "" : r.s(11), r.s(12), r.i(13), r.s(14)));
        }
        for (Row r : readTsv("provider/series.tsv")) {
            series.add(new Series(r.s(0), r.s(1), r.s(2), r.i(3), r.d(4), r.i(5), r.s(6), r.s(7), r.s(8),
                "0".equals(r.s(9)) ? "" : r.s(9), r.s(10), r.s(11)));
        }
        for (Row r : readTsv("provider/episodes.tsv")) {
            episodes.add(new Episode(r.s(0), r.s(1), r.i(2), r.i(3), r.s(4), r.s(5), r.i(6), r.i(7), r.s(8)));
        }
    }

    public static ProviderServer start() {
        return new ProviderServer().begin();
    }

    /** What the user types as the server address on the Add screen. */
    public String serverUrl() {
        return baseUrl();
    }

    /** A subscriber login from the data file that is active: {username, password}. */
    public static String[] demoLogin() {
        return new String[] {"demo", "demo123"};
    }

    /** From now on xmltv.php answers with a gzip file instead of plain XML (as some providers do). */
    public void setGzipGuide(boolean on) {
        gzipGuide = on;
    }

    /** The M3U playlist address for a login (what the provider gives out as the "M3U link"). */
    public String m3uUrl(String username, String password) {
        return baseUrl() + "/get.php?username=" + enc(username) + "&password=" + enc(password)
            + "&type=m3u_plus&output=ts";
    }

    /** A country guide file: "all", or a country code such as "uk" or "es"; gz for the gzip form. */
    public String guideFileUrl(String name, boolean gz) {
        return baseUrl() + "/epg/" + name + (gz ? ".xml.gz" : ".xml");
    }

    @Override
    protected void handle(Call call) throws IOException {
        String p = call.path;
        if (p.equals("/player_api.php")) {
            playerApi(call);
        } else if (p.equals("/get.php")) {
            playlist(call);
        } else if (p.equals("/xmltv.php")) {
            Login login = login(call.q("username"), call.q("password"));
            if (login == null) {
                call.text(401, "text/plain", "Invalid username or password");
                return;
            }
            guide(call, providerGuideChannels(), gzipGuide, true);
        } else if (p.startsWith("/epg/")) {
            guideFile(call, p.substring(5));
        } else if (p.startsWith("/images/")) {
            image(call, p);
        } else if (p.startsWith("/live/") || p.startsWith("/movie/") || p.startsWith("/series/")) {
            stream(call, p);
        } else if (p.startsWith("/timeshift/")) {
            timeshift(call, p);
        } else {
            call.text(404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>");
        }
    }

    // ---- accounts

    /** The login if user name and password match a row, else null. */
    private Login login(String username, String password) {
        for (Login l : logins) {
            if (l.username.equals(username) && l.password.equals(password)) return l;
        }
        return null;
    }

    /** Status as the panel reports it: a passed expiry date reads as Expired whatever the row says. */
    private static String statusOf(Login l, long now) {
        if (!"Active".equals(l.status)) return l.status;
        return expOf(l, now) < now ? "Expired" : "Active";
    }

    private static long expOf(Login l, long now) {
        // A fixed time of day (midnight UTC) after the given number of days, as panels store expiry dates.
        return (now / DAY + l.days) * DAY;
    }

    private void playerApi(Call call) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        Login login = login(call.q("username"), call.q("password"));
        if (login == null) {
            // What the panel answers for a wrong user name or password: HTTP 200 with auth 0.
            call.json(200, Json.write(Json.obj("user_info", Json.obj("auth", 0))));
            return;
        }
        String action = call.q("action");
        boolean active = "Active".equals(statusOf(login, now));
        switch (action) {
            case "":
                call.json(200, Json.write(accountInfo(login, now, call)));
                break;
            case "get_live_categories":
                call.json(200, Json.write(active ? categoryList("live") : List.of()));
                break;
            case "get_vod_categories":
                call.json(200, Json.write(active ? categoryList("vod") : List.of()));
                break;
            case "get_series_categories":
                call.json(200, Json.write(active ? categoryList("series") : List.of()));
                break;
            case "get_live_streams":
                call.json(200, Json.write(active ? liveStreams(call.q("category_id"), now) : List.of()));
                break;
            case "get_vod_streams":
                call.json(200, Json.write(active ? vodStreams(call.q("category_id"), now) : List.of()));
                break;
            case "get_series":
                call.json(200, Json.write(active ? seriesList(call.q("category_id"), now) : List.of()));
                break;
            case "get_vod_info":
                vodInfo(call, active, now);
                break;
            case "get_series_info":
                seriesInfo(call, active, now);
                break;
            case "get_short_epg":
                epg(call, active, now, false);
                break;
            case "get_simple_data_table":
                epg(call, active, now, true);
                break;
            default:
                // Panels answer unknown actions with an empty array.
                call.json(200, "[]");
        }
    }

    private Map<String, Object> accountInfo(Login l, long now, Call call) {
        String host = call.header("Host");
        int colon = host.lastIndexOf(':');
        String port = colon < 0 ? "80" : host.substring(colon + 1);
        // active_cons is always "0" and max_connections is only reported back, whereas a real
        // panel counts open streams and limits them to that number; no handler here counts or
        // limits them.
        Map<String, Object> user = Json.obj(
            "username", l.username,
            "password", l.password,
            "message", "Welcome to the provider stand-in",
            "auth", 1,
            "status", statusOf(l, now),
            "exp_date", String.valueOf(expOf(l, now)),
            "is_trial", "0",
            "active_cons", "0",
            "created_at", String.valueOf(now - 400 * DAY),
            "max_connections", String.valueOf(l.maxConnections),
            "allowed_output_formats", List.of("m3u8", "ts"));
        Map<String, Object> server = Json.obj(
            "url", "127.0.0.1",
            "port", port,
            "https_port", "",
            "server_protocol", "http",
            "rtmp_port", "",
            "timezone", "UTC",
            "timestamp_now", now,
            "time_now", text(now, "yyyy-MM-dd HH:mm:ss"));
        return Json.obj("user_info", user, "server_info", server);
    }

    // ---- catalogue

    private List<Object> categoryList(String kind) {
        List<Object> out = new ArrayList<>();
        for (Category c : categories) {
            if (c.kind.equals(kind)) out.add(Json.obj("category_id", c.id, "category_name", c.name, "parent_id", 0));
        }
        return out;
    }

    private String categoryName(String kind, String id) {
        for (Category c : categories) if (c.kind.equals(kind) && c.id.equals(id)) return c.name;
        return "";
    }

    private List<Object> liveStreams(String category, long now) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Channel c : channels) {
            if (!category.isEmpty() && !category.equals(c.category)) continue;
            out.add(Json.obj(
                "num", ++num,
                "name", c.name,
                "stream_type", "live",
                "stream_id", Long.parseLong(c.id),
                "stream_icon", baseUrl() + "/images/live/" + c.id + ".png",
                "epg_channel_id", c.epg.isEmpty() ? null : c.epg,
                "added", String.valueOf(now - c.addedDays * DAY),
                "is_adult", "0",
                "category_id", c.category,
                "custom_sid", "",
                "tv_archive", c.archiveDays > 0 ? 1 : 0,
                "direct_source", "",
                "tv_archive_duration", c.archiveDays));
        }
        return out;
    }

    private List<Object> vodStreams(String category, long now) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Film f : films) {
            if (!category.isEmpty() && !category.equals(f.category)) continue;
            out.add(Json.obj(
                "num", ++num,
                "name", f.name + " (" + f.year + ")",
                "stream_type", "movie",
                "stream_id", Long.parseLong(f.id),
                "stream_icon", baseUrl() + "/images/vod/" + f.id + ".png",
                "rating", String.valueOf(f.rating),
                "rating_5based", f.rating / 2,
                "added", String.valueOf(now - f.addedDays * DAY),
                "is_adult", "0",
                "category_id", f.category,
                "container_extension", f.container,
                "custom_sid", "",
                "direct_source", ""));
        }
        return out;
    }

    private List<Object> seriesList(String category, long now) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Series s : series) {
            if (!category.isEmpty() && !category.equals(s.category)) continue;
            // The list row carries the info fields too (as panels send them), with the year in the name.
            Map<String, Object> row = Json.obj("num", ++num, "name", s.name + " (" + s.year + ")",
                "series_id", Long.parseLong(s.id));
            for (Map.Entry<String, Object> e : seriesInfoObject(s, now).entrySet()) {
                if (!e.getKey().equals("name") && !e.getKey().equals("tmdb")) row.put(e.getKey(), e.getValue());
            }
            out.add(row);
        }
        return out;
    }

    private Map<String, Object> seriesInfoObject(Series s, long now) {
        return Json.obj(
            "name", s.name,
            "cover", baseUrl() + "/images/series/" + s.id + ".png",
            "plot", s.plot,
            "cast", s.cast,
            "director", s.director,
            "genre", s.genre,
            "releaseDate", s.year + "-01-01",
            "last_modified", String.valueOf(now - s.modifiedDays * DAY),
            "rating", String.valueOf(s.rating),
            "rating_5based", s.rating / 2,
            "backdrop_path", List.of(baseUrl() + "/images/backdrop/series-" + s.id + ".png"),
            "youtube_trailer", s.trailer,
            "episode_run_time", String.valueOf(episodeRunTime(s)),
            "category_id", s.category,
            "tmdb", s.tmdb);
    }

    private int episodeRunTime(Series s) {
        for (Episode e : episodes) if (e.series.equals(s.id)) return e.minutes;
        return 0;
    }

    private void vodInfo(Call call, boolean active, long now) throws IOException {
        Film f = null;
        for (Film x : films) if (x.id.equals(call.q("vod_id"))) f = x;
        if (f == null || !active) {
            // Panels answer an unknown id with empty info and movie_data arrays.
            call.json(200, Json.write(Json.obj("info", List.of(), "movie_data", List.of())));
            return;
        }
        long secs = f.minutes * 60L;
        String poster = baseUrl() + "/images/vod/" + f.id + ".png";
        Map<String, Object> info = Json.obj(
            "kinopoisk_url", "",
            "tmdb_id", f.tmdb,
            "name", f.name,
            "o_name", f.name,
            "cover_big", poster,
            "movie_image", poster,
            "releasedate", f.year + "-06-01",
            "episode_run_time", "",
            "youtube_trailer", f.trailer,
            "director", f.director,
            "actors", f.cast,
            "cast", f.cast,
            "description", f.plot,
            "plot", f.plot,
            "age", "",
            "country", "",
            "genre", f.genre,
            "backdrop_path", List.of(baseUrl() + "/images/backdrop/vod-" + f.id + ".png"),
            "duration_secs", secs,
            "duration", String.format(Locale.ROOT, "%02d:%02d:00", secs / 3600, (secs % 3600) / 60),
            "bitrate", 0,
            "rating", String.valueOf(f.rating));
        Map<String, Object> data = Json.obj(
            "stream_id", Long.parseLong(f.id),
            "name", f.name + " (" + f.year + ")",
            "added", String.valueOf(now - f.addedDays * DAY),
            "category_id", f.category,
            "container_extension", f.container,
            "custom_sid", "",
            "direct_source", "");
        call.json(200, Json.write(Json.obj("info", info, "movie_data", data)));
    }

    private void seriesInfo(Call call, boolean active, long now) throws IOException {
        Series s = null;
        for (Series x : series) if (x.id.equals(call.q("series_id"))) s = x;
        if (s == null || !active) {
            call.json(200, Json.write(Json.obj("seasons", List.of(), "info", List.of(), "episodes", List.of())));
            return;
        }
        Map<String, Object> info = seriesInfoObject(s, now);
        Map<Integer, List<Object>> bySeason = new java.util.TreeMap<>();
        for (Episode e : episodes) {
            if (!e.series.equals(s.id)) continue;
            long secs = e.minutes * 60L;
            Map<String, Object> epInfo = Json.obj(
                "movie_image", baseUrl() + "/images/episode/" + e.id + ".png",
                "plot", e.plot,
                "releasedate", (s.year + e.season - 1) + "-0" + Math.min(9, e.episode) + "-01",
                "rating", String.valueOf(s.rating),
                "duration_secs", secs,
                "duration", String.format(Locale.ROOT, "%02d:%02d:00", secs / 3600, (secs % 3600) / 60));
            bySeason.computeIfAbsent(e.season, k -> new ArrayList<>()).add(Json.obj(
                "id", e.id,
                "episode_num", e.episode,
                "title", String.format(Locale.ROOT, "%s - S%02dE%02d - %s", s.name, e.season, e.episode, e.title),
                "container_extension", e.container,
                "info", epInfo,
                "custom_sid", "",
                "added", String.valueOf(now - s.modifiedDays * DAY),
                "season", e.season,
                "direct_source", ""));
        }
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> eps = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<Object>> e : bySeason.entrySet()) {
            seasons.add(Json.obj(
                "air_date", (s.year + e.getKey() - 1) + "-01-01",
                "episode_count", e.getValue().size(),
                "id", Long.parseLong(s.id) * 100 + e.getKey(),
                "name", "Season " + e.getKey(),
                "overview", "",
                "season_number", e.getKey(),
                "cover", baseUrl() + "/images/series/" + s.id + ".png"));
            eps.put(String.valueOf(e.getKey()), e.getValue());
        }
        call.json(200, Json.write(Json.obj("seasons", seasons, "info", info, "episodes", eps)));
    }

    // ---- guide

    private Channel channel(String id) {
        for (Channel c : channels) if (c.id.equals(id)) return c;
        return null;
    }

    /** The programmes of one guide channel that overlap [from, to) (epoch seconds), in time order. */
    private List<Show> shows(String epg, long from, long to) {
        List<Show> out = new ArrayList<>();
        List<Slot> list = slots.get(epg);
        GuideChannel gc = guideChannels.get(epg);
        if (list == null || gc == null) return out;
        long cycle = 0;
        for (Slot s : list) cycle += s.minutes * 60L;
        long t = Math.floorDiv(from, cycle) * cycle;
        while (t < to) {
            for (Slot s : list) {
                long stop = t + s.minutes * 60L;
                if (stop > from && t < to) out.add(new Show(gc, s, t, stop));
                t = stop;
            }
        }
        return out;
    }

    /** get_short_epg (current and next programmes, up to limit) and get_simple_data_table (the whole table). */
    private void epg(Call call, boolean active, long now, boolean table) throws IOException {
        Channel c = channel(call.q("stream_id"));
        List<Object> rows = new ArrayList<>();
        if (active && c != null && !c.epg.isEmpty()) {
            List<Show> list;
            if (table) {
                list = shows(c.epg, now - Math.max(1, c.archiveDays) * DAY, now + DAY);
            } else {
                int limit = call.q("limit").isEmpty() ? 4 : Integer.parseInt(call.q("limit"));
                list = shows(c.epg, now, now + 2 * DAY);
                if (list.size() > limit) list = list.subList(0, limit);
            }
            for (Show s : list) {
                Map<String, Object> row = Json.obj(
                    "id", String.valueOf(s.start / 60),
                    "epg_id", c.id,
                    "title", b64(s.slot.title),
                    "lang", lang(s.channel.country),
                    "start", text(s.start, "yyyy-MM-dd HH:mm:ss"),
                    "end", text(s.stop, "yyyy-MM-dd HH:mm:ss"),
                    "description", b64(s.slot.description),
                    "channel_id", c.epg,
                    "start_timestamp", String.valueOf(s.start),
                    "stop_timestamp", String.valueOf(s.stop));
                if (table) {
                    row.put("now_playing", s.start <= now && now < s.stop ? 1 : 0);
                    row.put("has_archive", archived(c, s, now) ? 1 : 0);
                }
                rows.add(row);
            }
        }
        call.json(200, Json.write(Json.obj("epg_listings", rows)));
    }

    /** A programme can be replayed when its channel keeps an archive, it has ended, and it began inside the archive. */
    private static boolean archived(Channel c, Show s, long now) {
        return c.archiveDays > 0 && s.stop <= now && s.start >= now - c.archiveDays * DAY;
    }

    private List<GuideChannel> providerGuideChannels() {
        List<GuideChannel> out = new ArrayList<>();
        for (Channel c : channels) {
            GuideChannel gc = guideChannels.get(c.epg);
            if (gc != null) out.add(gc);
        }
        return out;
    }

    private void guideFile(Call call, String file) throws IOException {
        boolean gz = file.endsWith(".xml.gz");
        String name = gz ? file.substring(0, file.length() - 7) : file.endsWith(".xml") ? file.substring(0, file.length() - 4) : null;
        List<GuideChannel> list = new ArrayList<>();
        if (name != null) {
            for (GuideChannel gc : guideChannels.values()) {
                if (name.equals("all") || gc.country.equalsIgnoreCase(name)) list.add(gc);
            }
        }
        if (list.isEmpty()) {
            call.text(404, "text/plain", "No guide file " + file);
            return;
        }
        guide(call, list, gz, false);
    }

    /** Writes an XMLTV document for the channels, covering one day back and two days ahead. */
    private void guide(Call call, List<GuideChannel> list, boolean gz, boolean provider) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder x = new StringBuilder();
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n");
        x.append("<tv generator-info-name=\"provider stand-in\" generator-info-url=\"").append(xml(baseUrl())).append("\">\n");
        for (GuideChannel gc : list) {
            x.append("  <channel id=\"").append(xml(gc.epg)).append("\">\n");
            x.append("    <display-name>").append(xml(gc.name)).append("</display-name>\n");
            if (provider) {
                // The provider's own guide also names each channel as its stream list does.
                for (Channel c : channels) {
                    if (c.epg.equals(gc.epg)) {
                        x.append("    <display-name>").append(xml(c.name)).append("</display-name>\n");
                        x.append("    <icon src=\"").append(xml(baseUrl() + "/images/live/" + c.id + ".png")).append("\"/>\n");
                    }
                }
            }
            x.append("  </channel>\n");
        }
        for (GuideChannel gc : list) {
            for (Show s : shows(gc.epg, now - DAY, now + 2 * DAY)) {
                String lang = lang(gc.country);
                x.append("  <programme start=\"").append(text(s.start, "yyyyMMddHHmmss")).append(" +0000\" stop=\"")
                    .append(text(s.stop, "yyyyMMddHHmmss")).append(" +0000\" channel=\"").append(xml(gc.epg)).append("\">\n");
                x.append("    <title lang=\"").append(lang).append("\">").append(xml(s.slot.title)).append("</title>\n");
                x.append("    <desc lang=\"").append(lang).append("\">").append(xml(s.slot.description)).append("</desc>\n");
                x.append("  </programme>\n");
            }
        }
        x.append("</tv>\n");
        byte[] bytes = x.toString().getBytes(StandardCharsets.UTF_8);
        if (gz) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(out)) {
                z.write(bytes);
            }
            // Served as a .gz file (no Content-Encoding), so the client sees the gzip bytes themselves.
            call.send(200, "application/gzip", out.toByteArray());
        } else {
            call.send(200, "application/xml; charset=utf-8", bytes);
        }
    }

    private static String lang(String country) {
        switch (country) {
            case "uk": return "en";
            case "de": return "de";
            case "fr": return "fr";
            case "es": return "es";
            case "it": return "it";
            default: return "en";
        }
    }

    // ---- M3U

    private void playlist(Call call) throws IOException {
        Login login = login(call.q("username"), call.q("password"));
        long now = System.currentTimeMillis() / 1000;
        if (login == null || !"Active".equals(statusOf(login, now))) {
            call.text(login == null ? 401 : 403, "text/plain", "Access denied");
            return;
        }
        boolean plus = !"m3u".equals(call.q("type"));
        String output = call.q("output").isEmpty() ? "ts" : call.q("output");
        String liveExt = output.equals("m3u8") || output.equals("hls") ? "m3u8" : "ts";
        String creds = enc(login.username) + "/" + enc(login.password) + "/";
        StringBuilder m = new StringBuilder("#EXTM3U");
        if (plus) {
            String guide = baseUrl() + "/xmltv.php?username=" + enc(login.username) + "&password=" + enc(login.password);
            m.append(" url-tvg=\"").append(guide).append("\" x-tvg-url=\"").append(guide).append('"');
        }
        m.append('\n');
        for (Channel c : channels) {
            String attrs = "tvg-id=\"" + c.epg + "\" tvg-name=\"" + c.name + "\" tvg-logo=\"" + baseUrl() + "/images/live/"
                + c.id + ".png\" group-title=\"" + categoryName("live", c.category) + "\""
                + (c.archiveDays > 0 ? " catchup=\"xc\" catchup-days=\"" + c.archiveDays + "\" tvg-rec=\"" + c.archiveDays + "\"" : "");
            entry(m, plus, attrs, c.name, baseUrl() + "/live/" + creds + c.id + "." + liveExt);
        }
        for (Film f : films) {
            String name = f.name + " (" + f.year + ")";
            String attrs = "tvg-id=\"\" tvg-name=\"" + name + "\" tvg-logo=\"" + baseUrl() + "/images/vod/" + f.id
                + ".png\" group-title=\"" + categoryName("vod", f.category) + "\"";
            entry(m, plus, attrs, name, baseUrl() + "/movie/" + creds + f.id + "." + f.container);
        }
        for (Series s : series) {
            for (Episode e : episodes) {
                if (!e.series.equals(s.id)) continue;
                String name = String.format(Locale.ROOT, "%s S%02d E%02d", s.name, e.season, e.episode);
                String attrs = "tvg-id=\"\" tvg-name=\"" + name + "\" tvg-logo=\"" + baseUrl() + "/images/series/" + s.id
                    + ".png\" group-title=\"" + categoryName("series", s.category) + "\"";
                entry(m, plus, attrs, name, baseUrl() + "/series/" + creds + e.id + "." + e.container);
            }
        }
        call.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"tv_channels_" + login.username + ".m3u\"");
        call.text(200, "audio/x-mpegurl; charset=utf-8", m.toString());
    }

    private static void entry(StringBuilder m, boolean plus, String attrs, String name, String url) {
        m.append("#EXTINF:-1");
        if (plus) m.append(' ').append(attrs);
        m.append(',').append(name).append('\n').append(url).append('\n');
    }

    // ---- streams and images

    /** /live/U/P/ID.ts (or .m3u8), /movie/U/P/ID.ext, /series/U/P/ID.ext */
    private void stream(Call call, String path) throws IOException {
        String[] parts = call.segments();
        if (parts.length != 4) {
            call.text(404, "text/plain", "Not found");
            return;
        }
        String kind = parts[0];
        Login login = login(parts[1], parts[2]);
        long now = System.currentTimeMillis() / 1000;
        if (login == null || !"Active".equals(statusOf(login, now))) {
            call.text(403, "text/plain", "Forbidden");
            return;
        }
        String file = parts[3];
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "" : file.substring(dot + 1);
        byte[] media = null;
        String type = "audio/wav";
        if (kind.equals("live")) {
            Channel c = channel(id);
            if (c != null && ext.equals("m3u8")) {
                // The HLS form of a live channel: a live media playlist whose segment is the channel's stream.
                long seq = now / LIVE_SECONDS;
                String ts = baseUrl() + "/live/" + enc(login.username) + "/" + enc(login.password) + "/" + c.id + ".ts";
                call.text(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + LIVE_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n#EXTINF:" + LIVE_SECONDS + ".0,\n" + ts + "\n");
                return;
            }
            if (c != null) {
                // A live channel address that ends in .ts, or in anything but .m3u8, gets a
                // 10-second tone: WAV, or the RealMedia-framed form for channels whose format is
                // rm. A real provider sends an MPEG transport stream of the channel instead.
                media = "rm".equals(c.format) ? realMedia(LIVE_SECONDS, toneFor(c.id)) : wav("live/" + c.id, LIVE_SECONDS, toneFor(c.id));
                if ("rm".equals(c.format)) type = "application/vnd.rn-realmedia";
            }
        } else if (kind.equals("movie")) {
            // Films and episodes are matched by id alone and the extension is ignored. The answer
            // is always WAV, whatever container the catalogue lists, while a real provider serves
            // the file in that container.
            for (Film f : films) if (f.id.equals(id)) media = wav("movie/" + f.id, f.mediaSeconds, toneFor(f.id));
        } else {
            for (Episode e : episodes) if (e.id.equals(id)) media = wav("series/" + e.id, e.mediaSeconds, toneFor(e.id));
        }
        if (media == null) {
            call.text(404, "text/plain", "Not found");
            return;
        }
        call.sendRanged(type, media);
    }

    /** /timeshift/U/P/MINUTES/YYYY-MM-DD:HH-MM/ID.ts: a recording of a past programme from the archive. */
    private void timeshift(Call call, String path) throws IOException {
        String[] parts = call.segments();
        long now = System.currentTimeMillis() / 1000;
        Login login = parts.length == 6 ? login(parts[1], parts[2]) : null;
        if (login == null || !"Active".equals(statusOf(login, now))) {
            call.text(parts.length == 6 ? 403 : 404, "text/plain", parts.length == 6 ? "Forbidden" : "Not found");
            return;
        }
        String file = parts[5];
        Channel c = channel(file.endsWith(".ts") ? file.substring(0, file.length() - 3) : file);
        long minutes;
        long start;
        try {
            minutes = Long.parseLong(parts[3]);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            start = f.parse(parts[4]).getTime() / 1000;
        } catch (NumberFormatException | ParseException bad) {
            call.text(400, "text/plain", "Bad timeshift address");
            return;
        }
        if (c == null || c.archiveDays == 0 || minutes < 1 || start < now - c.archiveDays * DAY || start >= now) {
            call.text(404, "text/plain", "Not in the archive");
            return;
        }
        // minutes must be at least 1 to get here, so minutes * 60 is at least 60. The replay is
        // therefore always a 12-second tone; a real archive sends the programme for the whole
        // length asked.
        int seconds = (int) Math.min(minutes * 60, REPLAY_SECONDS);
        call.sendRanged("audio/wav", wav("timeshift/" + c.id + "/" + start + "/" + seconds, seconds,
            toneFor(c.id) * 1.5));
    }

    /** /images/{live|vod|series|episode|backdrop}/NAME.png */
    private void image(Call call, String path) throws IOException {
        String[] parts = path.substring(1).split("/");
        if (parts.length != 3 || !parts[2].endsWith(".png")) {
            call.text(404, "text/plain", "Not found");
            return;
        }
        String name = parts[2].substring(0, parts[2].length() - 4);
        int w;
        int h;
        switch (parts[1]) {
            case "live": w = 96; h = 96; break;
            case "vod": case "series": w = 200; h = 300; break;
            case "episode": case "backdrop": w = 320; h = 180; break;
            default:
                call.text(404, "text/plain", "Not found");
                return;
        }
        // Each image is generated from its kind and name, at a size fixed per kind, rather than
        // being real artwork. Any name under a known kind gets a 200 answer.
        call.send(200, "image/png", Media.png(w, h, Media.colourOf(parts[1] + "/" + name)));
    }

    private byte[] wav(String key, double seconds, double hz) {
        return mediaCache.computeIfAbsent(key, k -> Media.wav(seconds, hz));
    }

    private static double toneFor(String id) {
        return 220 + (Math.abs(id.hashCode()) % 24) * 20;
    }

    /**
     * A RealMedia-framed stream (".RMF" file header, then one DATA chunk of 8-bit audio samples), a container
     * ExoPlayer has no extractor for.
     */
    private static byte[] realMedia(int seconds, double hz) {
        int rate = 8000;
        int samples = seconds * rate;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'.', 'R', 'M', 'F', 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
        int dataLen = 18 + samples;
        out.writeBytes(new byte[] {'D', 'A', 'T', 'A', (byte) (dataLen >>> 24), (byte) (dataLen >>> 16),
            (byte) (dataLen >>> 8), (byte) dataLen, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0});
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit samples kept between 0x60 and 0xa0.
            out.write(0x80 + (int) Math.round(31 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out.toByteArray();
    }

    // ---- text helpers

    private static String text(long epochSeconds, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(epochSeconds * 1000));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Percent-encoding for a query value or a path segment (spaces as %20). */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }


}
