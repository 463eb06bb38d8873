// Stand-in for the phone-pairing server (tv-setup.example): the TV asks for a session
// (POST /wp-json/pairing/v1/pair {"pub"}) and gets a code and a poll secret, then polls
// (POST /wp-json/pairing/v1/pair/{code}/result {"poll"}). The phone side (phoneSends(code, accountJson), or
// POST /wp-json/pairing/v1/pair/{code}/send {"account": ...}) hands over an account for a code, which is encrypted
// to the TV's public key as PairKey.decrypt expects (ECDH P-256, SHA-256(secret + code), AES-256-GCM with the code
// as associated data; see notes/PAIRKEY.md). The server keeps only the encrypted reply.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PairingServer extends StubServer {
    /** Letters and digits that cannot be mistaken for each other when read off a screen (no 0/O, 1/I/L). */
    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder B64D = Base64.getUrlDecoder();

    private static final class Session {
        final String code;
        final PublicKey device;
        final String poll;
        final long expiresAt;
        volatile Map<String, Object> reply;

        Session(String code, PublicKey device, String poll, long expiresAt) {
            this.code = code;
            this.device = device;
            this.poll = poll;
            this.expiresAt = expiresAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final long ttlSeconds;
    private volatile String latestCode = "";

    private PairingServer(long ttlSeconds) {
        this.ttlSeconds = ttlSeconds;
    }

    /** Sessions last ten minutes, as the app expects when the server does not say. */
    public static PairingServer start() {
        return start(600);
    }

    public static PairingServer start(long ttlSeconds) {
        return new PairingServer(ttlSeconds).begin();
    }

    /** The code most recently handed out ("" before any), as the TV shows it without the space. */
    public String latestCode() {
        return latestCode;
    }

    /** Waits up to timeoutMs for a code to be handed out and returns the newest one, or "" if none came. */
    public String awaitCode(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (latestCode.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        return latestCode;
    }

    /**
     * The phone's side: sends an account (the JSON text Account.parse reads) for a code shown on the TV. The code
     * may be typed with spaces and in any case. Throws IllegalStateException when the code is unknown, expired or
     * already has an account.
     */
    public void phoneSends(String code, String accountJson) {
        String key = normalise(code);
        Session s = sessions.get(key);
        if (s == null) throw new IllegalStateException("Unknown code " + code);
        if (System.currentTimeMillis() > s.expiresAt) throw new IllegalStateException("Code " + code + " has expired");
        synchronized (s) {
            if (s.reply != null) throw new IllegalStateException("Code " + code + " already has an account");
            s.reply = encrypt(s, accountJson);
        }
    }

    /** The phone sends a provider login, as the phone page builds it: {"server", "username", "password", "name"}. */
    public void phoneSendsLogin(String code, String server, String username, String password, String name) {
        phoneSends(code, Json.write(Json.obj("server", server, "username", username, "password", password, "name", name)));
    }

    /** The phone sends an M3U playlist link: {"m3u", "name"}. */
    public void phoneSendsM3u(String code, String link, String name) {
        phoneSends(code, Json.write(Json.obj("m3u", link, "name", name)));
    }

    private static String normalise(String code) {
        return code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    @Override
    protected void handle(Call call) throws IOException {
        String[] seg = call.segments();
        boolean base = seg.length >= 4 && seg[0].equals("wp-json") && seg[1].equals("pairing") && seg[2].equals("v1")
            && seg[3].equals("pair");
        if (!base || !call.method.equals("POST")) {
            call.json(404, Json.write(Json.obj("code", "rest_no_route",
                "message", "No route was found matching the URL and request method.", "data", Json.obj("status", 404))));
            return;
        }
        Map<String, Object> body;
        try {
            body = Json.parseObject(call.bodyText());
        } catch (RuntimeException bad) {
            call.json(400, Json.write(Json.obj("code", "rest_invalid_json", "message", "Invalid JSON body passed.",
                "data", Json.obj("status", 400))));
            return;
        }
        if (seg.length == 4) {
            create(call, body);
        } else if (seg.length == 6 && seg[5].equals("result")) {
            result(call, normalise(seg[4]), Json.str(body, "poll"));
        } else if (seg.length == 6 && seg[5].equals("send")) {
            Object account = body.get("account");
            if (account == null) {
                call.json(400, Json.write(Json.obj("code", "missing_account", "message", "No account was sent.",
                    "data", Json.obj("status", 400))));
                return;
            }
            try {
                phoneSends(seg[4], account instanceof String ? (String) account : Json.write(account));
                call.json(200, Json.write(Json.obj("status", "sent")));
            } catch (IllegalStateException e) {
                call.json(409, Json.write(Json.obj("code", "not_accepted", "message", e.getMessage(),
                    "data", Json.obj("status", 409))));
            }
        } else {
            call.json(404, Json.write(Json.obj("code", "rest_no_route",
                "message", "No route was found matching the URL and request method.", "data", Json.obj("status", 404))));
        }
    }

    private void create(Call call, Map<String, Object> body) throws IOException {
        PublicKey device;
        try {
            device = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(B64D.decode(Json.str(body, "pub"))));
            if (!(device instanceof ECPublicKey) || ((ECPublicKey) device).getParams().getCurve().getField().getFieldSize() != 256) {
                throw new GeneralSecurityException("not a P-256 key");
            }
        } catch (GeneralSecurityException | IllegalArgumentException bad) {
            call.json(400, Json.write(Json.obj("code", "bad_key", "message", "pub must be a P-256 public key (SPKI, base64url).",
                "data", Json.obj("status", 400))));
            return;
        }
        // Drop sessions that ended, then hand out a code nobody holds.
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> now > s.expiresAt);
        String code;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            code = b.toString();
        } while (sessions.containsKey(code));
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        Session s = new Session(code, device, B64.encodeToString(secret), now + ttlSeconds * 1000);
        sessions.put(code, s);
        latestCode = code;
        call.json(200, Json.write(Json.obj("code", code, "poll", s.poll, "expires_in", ttlSeconds)));
    }

    private void result(Call call, String code, String poll) throws IOException {
        Session s = sessions.get(code);
        if (s == null) {
            call.json(404, Json.write(Json.obj("status", "unknown")));
            return;
        }
        if (!MessageDigest.isEqual(s.poll.getBytes(StandardCharsets.UTF_8), poll.getBytes(StandardCharsets.UTF_8))) {
            call.json(403, Json.write(Json.obj("status", "forbidden")));
            return;
        }
        long now = System.currentTimeMillis();
        if (now > s.expiresAt) {
            sessions.remove(code);
            call.json(200, Json.write(Json.obj("status", "expired")));
            return;
        }
        Map<String, Object> reply = s.reply;
        if (reply == null) {
            call.json(200, Json.write(Json.obj("status", "waiting", "expires_in", (s.expiresAt - now) / 1000)));
            return;
        }
        // A session is used once: the reply is handed over and forgotten.
        sessions.remove(code);
        call.json(200, Json.write(reply));
    }

    /** Encrypts the account text to the session's device key (notes/PAIRKEY.md). */
    private Map<String, Object> encrypt(Session s, String plaintext) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair eph = g.generateKeyPair();
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(eph.getPrivate());
            ka.doPhase(s.device, true);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(ka.generateSecret());
            byte[] key = md.digest(s.code.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            c.updateAAD(s.code.getBytes(StandardCharsets.UTF_8));
            byte[] data = c.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return Json.obj("status", "ready", "epk", B64.encodeToString(eph.getPublic().getEncoded()),
                "iv", B64.encodeToString(iv), "data", B64.encodeToString(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
