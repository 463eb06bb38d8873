// Stand-in for the app's release server (updates.example): answers the update query
// (/wp-json/app/v1/update?abi=..&channel=tv|phone) from stubs/data/release/releases.tsv, with the SHA-256 computed
// from the release file at start, and serves that file (/files/NAME) with Range support. It holds no signing key,
// so its answers carry no signature and the app must turn them down.
package stubs;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

public final class ReleaseServer extends StubServer {
    record Release(long code, String name, List<String> channels, List<String> abis, String file, String notes,
                   byte[] bytes, String sha256) {}

    private final List<Release> releases = new ArrayList<>();

    private ReleaseServer() {
        for (Row r : readTsv("release/releases.tsv")) {
            byte[] bytes = readData("release/" + r.s(4));
            releases.add(new Release(r.l(0), r.s(1), Arrays.asList(r.s(2).split(",")),
                r.s(3).isEmpty() ? List.of() : Arrays.asList(r.s(3).split(",")), r.s(4), r.s(5), bytes, sha256(bytes)));
        }
    }

    public static ReleaseServer start() {
        return new ReleaseServer().begin();
    }

    /** The newest release's download address, as the update query gives it. */
    public String latestUrl() {
        return fileUrl(newest("", ""));
    }

    /** The newest release's SHA-256 (lower-case hex), as the update query gives it. */
    public String latestSha256() {
        return newest("", "").sha256;
    }

    /** The newest release's code and name. */
    public long latestCode() {
        return newest("", "").code;
    }

    public String latestName() {
        return newest("", "").name;
    }

    private String fileUrl(Release r) {
        return baseUrl() + "/files/" + r.file;
    }

    /** The newest release for the channel and one of the ABIs (either empty: any), or null. */
    private Release newest(String channel, String abiList) {
        Release best = null;
        List<String> abis = abiList.isEmpty() ? List.of() : Arrays.asList(abiList.split(","));
        for (Release r : releases) {
            if (!channel.isEmpty() && !r.channels.contains(channel)) continue;
            if (!r.abis.isEmpty() && !abis.isEmpty() && abis.stream().noneMatch(r.abis::contains)) continue;
            if (best == null || r.code > best.code) best = r;
        }
        return best;
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (call.path.equals("/wp-json/app/v1/update")) {
            String channel = call.q("channel");
            if (!channel.equals("tv") && !channel.equals("phone")) {
                call.json(400, Json.write(Json.obj("code", "rest_invalid_param",
                    "message", "Invalid parameter(s): channel", "data", Json.obj("status", 400))));
                return;
            }
            Release r = newest(channel, call.q("abi"));
            if (r == null) {
                call.json(404, Json.write(Json.obj("code", "no_update", "message", "No release for this device.",
                    "data", Json.obj("status", 404))));
                return;
            }
            call.json(200, Json.write(Json.obj(
                "code", r.code,
                "name", r.name,
                "url", fileUrl(r),
                "sha256", r.sha256,
                "notes", r.notes,
                "size", r.bytes.length,
                // No signing key here: the answer goes out unsigned.
                "sig", "")));
        } else if (call.path.startsWith("/files/")) {
            String name = call.path.substring("/files/".length());
            for (Release r : releases) {
                if (r.file.equals(name)) {
                    call.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + r.file + "\"");
                    call.sendRanged("application/vnd.android.package-archive", r.bytes);
                    return;
                }
            }
            call.text(404, "text/plain", "Not Found");
        } else {
            call.json(404, Json.write(Json.obj("code", "rest_no_route",
                "message", "No route was found matching the URL and request method.", "data", Json.obj("status", 404))));
        }
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
