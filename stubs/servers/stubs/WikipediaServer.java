// Stand-in for Wikipedia's API (en.wikipedia.org/w/api.php: action=query with generator=search and
// prop=pageimages|description, formatversion 2) and for the thumbnails it links to (upload.wikimedia.org),
// served from the same server under /thumb/. Answers are computed from stubs/data/wikipedia/pages.tsv.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WikipediaServer extends StubServer {
    record Page(long id, String title, String description, String image, String text) {}

    private final List<Page> pages = new ArrayList<>();

    private WikipediaServer() {
        for (Row r : readTsv("wikipedia/pages.tsv")) pages.add(new Page(r.l(0), r.s(1), r.s(2), r.s(3), r.s(4)));
    }

    public static WikipediaServer start() {
        return new WikipediaServer().begin();
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (call.path.equals("/w/api.php")) {
            api(call);
        } else if (call.path.startsWith("/thumb/")) {
            thumb(call);
        } else {
            call.text(404, "text/html", "<html><body>Not Found</body></html>");
        }
    }

    private void api(Call call) throws IOException {
        // Any other action or format gets a badvalue error with status 200 here, while the real
        // API answers many more actions and output formats.
        if (!"query".equals(call.q("action")) || !"json".equals(call.q("format"))) {
            call.json(200, Json.write(Json.obj("error", Json.obj("code", "badvalue",
                "info", "This stand-in answers action=query&format=json only."))));
            return;
        }
        boolean v2 = "2".equals(call.q("formatversion"));
        if (!"search".equals(call.q("generator"))) {
            call.json(200, Json.write(v2 ? Json.obj("batchcomplete", true) : Json.obj("batchcomplete", "")));
            return;
        }
        List<String> terms = TmdbServer.words(call.q("gsrsearch"));
        int limit = call.q("gsrlimit").isEmpty() ? 10 : Integer.parseInt(call.q("gsrlimit"));
        int thumbSize = call.q("pithumbsize").isEmpty() ? 50 : Integer.parseInt(call.q("pithumbsize"));
        String props = call.q("prop");
        boolean withImages = props.contains("pageimages");
        boolean withDescription = props.contains("description");

        // Full-text search: every term must start a word of the title, the description or the text; ranked by
        // where the terms are found (title first), then by page id.
        List<long[]> ranked = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            List<String> title = TmdbServer.words(p.title);
            List<String> desc = TmdbServer.words(p.description);
            List<String> text = TmdbServer.words(p.text);
            long score = 0;
            boolean all = !terms.isEmpty();
            for (String t : terms) {
                if (has(title, t)) score += 3;
                else if (has(desc, t)) score += 2;
                else if (has(text, t)) score += 1;
                else { all = false; break; }
            }
            if (all) ranked.add(new long[] {score, i});
        }
        ranked.sort((a, b) -> a[0] != b[0] ? Long.compare(b[0], a[0]) : Long.compare(pages.get((int) a[1]).id, pages.get((int) b[1]).id));
        // Results stop at gsrlimit and no continue block is ever sent, so gsroffset is ignored,
        // whereas the API returns continue when more matches exist.
        if (ranked.size() > limit) ranked = ranked.subList(0, limit);
        if (ranked.isEmpty()) {
            call.json(200, Json.write(v2 ? Json.obj("batchcomplete", true) : Json.obj("batchcomplete", "")));
            return;
        }
        // The API lists generated pages by page id; "index" carries the search rank.
        List<Object[]> byId = new ArrayList<>();
        for (int rank = 0; rank < ranked.size(); rank++) byId.add(new Object[] {pages.get((int) ranked.get(rank)[1]), rank + 1});
        byId.sort((a, b) -> Long.compare(((Page) a[0]).id, ((Page) b[0]).id));
        List<Object> out = new ArrayList<>();
        Map<String, Object> keyed = Json.obj();
        for (Object[] e : byId) {
            Page p = (Page) e[0];
            Map<String, Object> o = Json.obj("pageid", p.id, "ns", 0, "title", p.title, "index", e[1]);
            if (withImages && !p.image.isEmpty()) {
                int w = Math.min(thumbSize, 600);
                String stem = p.image;
                o.put("thumbnail", Json.obj("source", baseUrl() + "/thumb/" + stem + "/" + w + "px-" + stem,
                    "width", w, "height", w * 4 / 3));
                o.put("pageimage", stem);
            }
            if (withDescription) {
                o.put("description", p.description);
                o.put("descriptionsource", "local");
            }
            out.add(o);
            keyed.put(String.valueOf(p.id), o);
        }
        Map<String, Object> query = v2 ? Json.obj("pages", out) : Json.obj("pages", keyed);
        call.json(200, Json.write(Json.obj("batchcomplete", v2 ? (Object) true : (Object) "", "query", query)));
    }

    private static boolean has(List<String> words, String term) {
        for (String w : words) if (w.startsWith(term)) return true;
        return false;
    }

    /** /thumb/{file}/{W}px-{file}: the page image at that width (3:4 portrait). */
    private void thumb(Call call) throws IOException {
        String[] seg = call.segments();
        if (seg.length == 3) {
            String file = seg[1];
            String name = seg[2];
            int px = name.indexOf("px-");
            boolean known = false;
            for (Page p : pages) if (p.image.equals(file)) known = true;
            if (known && px > 0 && name.substring(px + 3).equals(file) && name.substring(0, px).matches("\\d{1,4}")) {
                int w = Math.min(Integer.parseInt(name.substring(0, px)), 600);
                call.send(200, "image/png", Media.png(w, w * 4 / 3, Media.colourOf(file)));
                return;
            }
        }
        call.text(404, "text/plain", "Not Found");
    }
}
