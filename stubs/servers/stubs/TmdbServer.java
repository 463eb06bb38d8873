// Stand-in for TMDB: its API (api.themoviedb.org: /3/search/movie, /3/search/tv, /3/{movie|tv}/{id}/credits) and
// its image host (image.tmdb.org: /t/p/{size}/{path}, small generated PNGs). One server answers both; point
// Endpoints.tmdbApi and Endpoints.tmdbImage at baseUrl(). Answers are computed from stubs/data/tmdb/.
package stubs;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TmdbServer extends StubServer {
    /** The API key this stand-in accepts (TMDB keys are per user; the app takes it from its settings). */
    public static final String API_KEY = "0123456789abcdef0123456789abcdef";

    record Title(String type, long id, String title, String date, double popularity, double vote, int votes,
                 String poster, String backdrop, String overview) {}
    record Credit(String type, long id, int order, long person, String name, String character, String profile) {}

    private final List<Title> titles = new ArrayList<>();
    private final List<Credit> credits = new ArrayList<>();
    private final Set<String> imagePaths = new HashSet<>();

    private TmdbServer() {
        for (Row r : readTsv("tmdb/titles.tsv")) {
            titles.add(new Title(r.s(0), r.l(1), r.s(2), r.s(3), r.d(4), r.d(5), r.i(6), r.s(7), r.s(8), r.s(9)));
            if (!r.s(7).isEmpty()) imagePaths.add(r.s(7));
            if (!r.s(8).isEmpty()) imagePaths.add(r.s(8));
        }
        for (Row r : readTsv("tmdb/credits.tsv")) {
            credits.add(new Credit(r.s(0), r.l(1), r.i(2), r.l(3), r.s(4), r.s(5), r.s(6)));
            if (!r.s(6).isEmpty()) imagePaths.add(r.s(6));
        }
    }

    public static TmdbServer start() {
        return new TmdbServer().begin();
    }

    /** Where Endpoints.tmdbImage points: the same server. */
    public String imageBaseUrl() {
        return baseUrl();
    }

    @Override
    protected void handle(Call call) throws IOException {
        String[] seg = call.segments();
        if (seg.length >= 4 && seg[0].equals("t") && seg[1].equals("p")) {
            image(call, seg);
            return;
        }
        if (seg.length < 2 || !seg[0].equals("3")) {
            notFound(call);
            return;
        }
        // Only the api_key query parameter is checked; TMDB also accepts a bearer read-access
        // token in the Authorization header, which this stub answers with this 401.
        if (!API_KEY.equals(call.q("api_key"))) {
            call.json(401, Json.write(Json.obj("status_code", 7,
                "status_message", "Invalid API key: You must be granted a valid key.", "success", false)));
            return;
        }
        if (seg.length == 3 && seg[1].equals("search") && (seg[2].equals("movie") || seg[2].equals("tv"))) {
            search(call, seg[2]);
        } else if (seg.length == 4 && (seg[1].equals("movie") || seg[1].equals("tv")) && seg[3].equals("credits")) {
            credits(call, seg[1], seg[2]);
        } else {
            notFound(call);
        }
    }

    private void notFound(Call call) throws IOException {
        call.json(404, Json.write(Json.obj("status_code", 34,
            "status_message", "The resource you requested could not be found.", "success", false)));
    }

    /** Words of a title or query: lower case, accents and punctuation dropped. */
    static List<String> words(String s) {
        String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String w : plain.split("[^a-z0-9]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /**
     * Every query word must start a word of the title (so "last light" finds "The Last Lighthouse"); results are
     * ordered by popularity. year / first_air_date_year keep only titles of that year.
     */
    private void search(Call call, String type) throws IOException {
        List<String> query = words(call.q("query"));
        String year = type.equals("tv") ? call.q("first_air_date_year") : call.q("year");
        if (type.equals("movie") && year.isEmpty()) year = call.q("primary_release_year");
        List<Title> found = new ArrayList<>();
        if (!query.isEmpty()) {
            for (Title t : titles) {
                if (!t.type.equals(type)) continue;
                if (!year.isEmpty() && !t.date.startsWith(year + "-")) continue;
                List<String> tw = words(t.title);
                boolean all = true;
                for (String q : query) {
                    boolean hit = false;
                    for (String w : tw) if (w.startsWith(q)) { hit = true; break; }
                    if (!hit) { all = false; break; }
                }
                if (all) found.add(t);
            }
        }
        found.sort((a, b) -> Double.compare(b.popularity, a.popularity));
        List<Object> results = new ArrayList<>();
        for (Title t : found) {
            Map<String, Object> o = Json.obj(
                "adult", false,
                "backdrop_path", t.backdrop.isEmpty() ? null : t.backdrop,
                "id", t.id);
            if (type.equals("movie")) {
                o.put("original_title", t.title);
                o.put("overview", t.overview);
                o.put("popularity", t.popularity);
                o.put("poster_path", t.poster.isEmpty() ? null : t.poster);
                o.put("release_date", t.date);
                o.put("title", t.title);
                o.put("video", false);
            } else {
                o.put("original_name", t.title);
                o.put("overview", t.overview);
                o.put("popularity", t.popularity);
                o.put("poster_path", t.poster.isEmpty() ? null : t.poster);
                o.put("first_air_date", t.date);
                o.put("name", t.title);
            }
            o.put("vote_average", t.vote);
            o.put("vote_count", t.votes);
            results.add(o);
        }
        // All matches go out as page 1 and any page parameter is ignored, whereas TMDB returns at
        // most 20 results per page and honours page.
        call.json(200, Json.write(Json.obj("page", 1, "results", results, "total_pages", results.isEmpty() ? 0 : 1,
            "total_results", results.size())));
    }

    private void credits(Call call, String type, String idText) throws IOException {
        long id;
        try {
            id = Long.parseLong(idText);
        } catch (NumberFormatException e) {
            notFound(call);
            return;
        }
        boolean known = false;
        for (Title t : titles) if (t.type.equals(type) && t.id == id) known = true;
        if (!known) {
            notFound(call);
            return;
        }
        List<Credit> list = new ArrayList<>();
        for (Credit c : credits) if (c.type.equals(type) && c.id == id) list.add(c);
        list.sort((a, b) -> Integer.compare(a.order, b.order));
        List<Object> cast = new ArrayList<>();
        for (Credit c : list) {
            cast.add(Json.obj(
                "adult", false,
                "gender", 0,
                "id", c.person,
                "known_for_department", "Acting",
                "name", c.name,
                "original_name", c.name,
                "popularity", 10.0 - c.order,
                "profile_path", c.profile.isEmpty() ? null : c.profile,
                "character", c.character,
                "credit_id", Long.toHexString(id * 1000 + c.person),
                "order", c.order));
        }
        // crew is always empty and gender and known_for_department are fixed for everyone, with
        // popularity derived from order, whereas TMDB fills crew and gives each person's own
        // values.
        call.json(200, Json.write(Json.obj("id", id, "cast", cast, "crew", List.of())));
    }

    /** /t/p/{w185|w300|w500|w780|w1280|original}/{file}: a generated PNG for a path the data knows. */
    private void image(Call call, String[] seg) throws IOException {
        String path = "/" + String.join("/", Arrays.copyOfRange(seg, 3, seg.length));
        String size = seg[2];
        if (!imagePaths.contains(path) || !(size.equals("original") || size.matches("w\\d{2,4}"))) {
            call.text(404, "text/html", "<html><body>Not Found</body></html>");
            return;
        }
        boolean backdrop = false;
        for (Title t : titles) if (t.backdrop.equals(path)) backdrop = true;
        int width = size.equals("original") ? (backdrop ? 1280 : 500) : Integer.parseInt(size.substring(1));
        // Keep generated images small: the size only sets the shape, capped at 400 pixels wide.
        int w = Math.min(width, 400);
        int h = backdrop ? w * 9 / 16 : w * 3 / 2;
        // TMDB serves the stored image file at the requested width; this stub draws a generated
        // PNG coloured from the path instead.
        call.send(200, "image/png", Media.png(w, h, Media.colourOf(path)));
    }
}
