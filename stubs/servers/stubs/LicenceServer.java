// Stand-in for the licence server (player.example, POST /wp-json/player/v1/licence). It holds no signing key and
// grants nothing: every well-formed request is refused (HTTP 403), a malformed one gets 400. It counts the
// requests it refused, so tests can see that the app asked.
package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class LicenceServer extends StubServer {
    private final AtomicInteger refused = new AtomicInteger();

    private LicenceServer() {
    }

    public static LicenceServer start() {
        return new LicenceServer().begin();
    }

    /** How many licence requests have been refused so far. */
    public int refusedCount() {
        return refused.get();
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (!call.path.equals("/wp-json/player/v1/licence")) {
            call.json(404, Json.write(Json.obj("code", "rest_no_route",
                "message", "No route was found matching the URL and request method.", "data", Json.obj("status", 404))));
            return;
        }
        if (!call.method.equals("POST")) {
            call.json(405, Json.write(Json.obj("code", "rest_no_route",
                "message", "No route was found matching the URL and request method.", "data", Json.obj("status", 405))));
            return;
        }
        Map<String, Object> body;
        try {
            body = Json.parseObject(call.bodyText());
        } catch (RuntimeException bad) {
            body = null;
        }
        if (body == null || Json.str(body, "device").isEmpty() || Json.str(body, "nonce").isEmpty()) {
            call.json(400, Json.write(Json.obj("code", "rest_missing_callback_param",
                "message", "Missing parameter(s): device, nonce", "data", Json.obj("status", 400))));
            return;
        }
        refused.incrementAndGet();
        call.json(403, Json.write(Json.obj("code", "licence_refused",
            "message", "No licence is held for this device.", "data", Json.obj("status", 403))));
    }
}
