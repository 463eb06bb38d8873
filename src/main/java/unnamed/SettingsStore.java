/*
 * Persists app settings and a list of accounts in one private SharedPreferences file. Many values
 * are scoped to one account by adding the account id to the key through scopedKey. The account
 * list is stored as an encrypted JSON array and kept in a volatile in-memory cache, which
 * saveAccounts updates before writing. Most per-account getters and setters look up the account
 * through getActive, so changing the active id changes which recent list, guide, hidden set and
 * locked set they use. Secrets go through encrypt and decrypt, whose AES key comes from
 * getOrCreateKey.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class SettingsStore {

    public static final Companion Companion = new Companion(null);

    /**
     * Name of the SharedPreferences file that every value here is read from and written to.
     */
    private static final String FILE = "olive";

    /**
     * Keystore alias under which getOrCreateKey stores and finds the AES key; with a different
     * alias, values already stored cannot be decrypted and their getters fall back to empty.
     */
    private static final String ALIAS = "olive.playlist";

    private static final String CIPHER = "AES/GCM/NoPadding";

    /**
     * Base key names that scopedKey suffixes with an account id; removeAccount deletes these per
     * account.
     */
    private static final String RECENT = "recent";

    private static final String GUIDE = "guide";

    private final SharedPreferences prefs;

    private final Context context;

    // Cache of the decoded account list; replaced whenever the list is saved.
    private volatile java.util.List<Account> accountsCache;

    public SettingsStore(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * When bit 2 of mask is set, the id is replaced by the active account id read at call time;
     * otherwise the given id is used as is.
     */
    public static String scopedKey$default(SettingsStore store, String base, String id, int mask, Object unused) {
        return store.scopedKey(base, (mask & 2) != 0 ? store.getActive() : id);
    }

    /**
     * Same scheme with bit 1: a set bit clears the active account's recent list instead of the
     * given id's.
     */
    public static void clearRecent$default(SettingsStore store, String id, int mask, Object unused) {
        store.clearRecent((mask & 1) != 0 ? store.getActive() : id);
    }

    /**
     * Returns the id of the first stored account whose matches(value) is true, so a known account
     * keeps its id. With no match it makes a new id: an empty string when no accounts exist yet,
     * so the first account's scoped keys are the bare base names, otherwise the current time in
     * milliseconds written in base 36.
     */
    public String accountIdFor(Account value) {
        Account match = null;
        for (Account account : getAccounts()) {
            if (account.matches(value)) {
                match = account;
                break;
            }
        }
        if (match != null) {
            String id = match.getId();
            if (id != null) return id;
        }
        // Checked only after the search, so a match wins over both fallbacks.
        if (getAccounts().isEmpty()) return "";
        return Long.toString(System.currentTimeMillis(), CharsKt.checkRadix(36));
    }

    public String getActive() {
        // An unset key gives "", which means no active account and makes scopedKey return bare
        // base names.
        String value = prefs.getString("active", "");
        return value == null ? "" : value;
    }

    public String getAccountInfo(String id) {
        // Reads the value that setAccount wrote while this id was active.
        String value = prefs.getString(scopedKey("account", id), "");
        return value == null ? "" : value;
    }

    /**
     * The first call decrypts and parses through loadAccounts. Later calls return the same list
     * instance until saveAccounts replaces it, so callers share it and must not change it in
     * place.
     */
    public java.util.List<Account> getAccounts() {
        java.util.List<Account> cached = accountsCache;
        if (cached != null) return cached;
        java.util.List<Account> loaded = loadAccounts();
        accountsCache = loaded;
        return loaded;
    }

    /**
     * Falls back to the first account when no id equals the active id, for example when active is
     * "" or names a removed account; returns null only when the list is empty.
     */
    public Account findActiveAccount() {
        for (Account account : getAccounts()) {
            if (Intrinsics.areEqual(account.getId(), getActive())) {
                return account;
            }
        }
        return CollectionsKt.firstOrNull(getAccounts());
    }

    /**
     * Upserts by id and then makes the saved account active. An existing id is replaced at its old
     * position, so ids [a, b, c] saving b give [a, b', c]; a new id d is appended, giving [a, b,
     * c, d].
     */
    @SuppressWarnings("unchecked")
    public void saveAccount(Account value) {
        java.util.List<Account> current = getAccounts();
        boolean exists = false;
        if (Objects.nonNull(current) && !current.isEmpty()) {
            for (Account account : current) {
                if (Intrinsics.areEqual(account.getId(), value.getId())) {
                    exists = true;
                    break;
                }
            }
        }
        java.util.List<Account> next;
        if (exists) {
            next = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(current, 10));
            for (Account account : current) {
                next.add(Intrinsics.areEqual(account.getId(), value.getId()) ? value : account);
            }
        } else {
            next = CollectionsKt.plus(current, value);
        }
        // The list is saved before setActive runs, so the cache already holds the account when it
        // becomes active.
        saveAccounts(next);
        setActive(value.getId());
    }

    /**
     * Removes the whole account with this id. It drops the account from the
     * list, deletes its scoped account, hidden, recent, locked, guide and guideAt values, and
     * picks a new active account if this one was active.
     */
    @SuppressWarnings("unchecked")
    public void removeAccount(String id) {
        // Computed up front because the active id may be rewritten in the same edit below.
        boolean active = Intrinsics.areEqual(getActive(), id);
        java.util.List<Account> remaining = new ArrayList<>();
        for (Account account : getAccounts()) {
            if (!Intrinsics.areEqual(account.getId(), id)) {
                remaining.add(account);
            }
        }
        saveAccounts(remaining);
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : CollectionsKt.listOf(new String[]{"account", "hidden", RECENT, "locked", GUIDE, "guideAt"})) {
            edit.remove(scopedKey(key, id));
        }
        if (active) {
            // getAccounts now returns the remaining list, because saveAccounts replaced the cache.
            // The first remaining account becomes active, or "" when none are left.
            Account account = CollectionsKt.firstOrNull(getAccounts());
            String next = account == null ? null : account.getId();
            edit.putString("active", next == null ? "" : next);
        }
        // All removals and the new active id go out in one apply, so they land together.
        edit.apply();
    }

    /**
     * Replaces every account whose id equals id with a copy built with name, keeping the order. An
     * unknown id still rewrites the unchanged list.
     */
    public void renameAccount(String id, String name) {
        java.util.List<Account> current = getAccounts();
        java.util.List<Account> renamed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(current, 10));
        for (Account account : current) {
            renamed.add(Intrinsics.areEqual(account.getId(), id)
                    ? account.copy(account.getType(), name, account.getServerUrl(), account.getUsername(), account.getPassword(), account.getM3u(), account.getId())
                    : account);
        }
        saveAccounts(renamed);
    }

    /**
     * Moves url to the front of the active account's recent list, drops any earlier copy and keeps
     * at most 30 entries; for example, [a, b, c] with b added becomes [b, a, c].
     */
    @SuppressWarnings("unchecked")
    public void addRecent(String url) {
        java.util.List<String> recent = CollectionsKt.take(
                CollectionsKt.plus(CollectionsKt.listOf(url), CollectionsKt.minus(getRecent(), url)),
                30
        );
        // Stored as one newline-joined string, which getRecent splits again.
        prefs.edit().putString(scopedKey(RECENT, getActive()), CollectionsKt.joinToString(recent, "\n", "", "", -1, "...", null)).apply();
    }

    /**
     * Removes url from the active account's list and keeps the rest in order.
     */
    public void dropRecent(String url) {
        prefs.edit().putString(scopedKey(RECENT, getActive()),
                CollectionsKt.joinToString(CollectionsKt.minus(getRecent(), url), "\n", "", "", -1, "...", null)).apply();
    }

    public java.util.List<String> getRecent() {
        String raw = prefs.getString(scopedKey(RECENT, getActive()), "");
        java.util.List<String> recent = new ArrayList<>();
        // Empty parts are skipped, so an unset key or "" gives an empty list rather than one empty
        // entry.
        for (String part : StringsKt.split(raw == null ? "" : raw, new char[]{'\n'}, false, 0)) {
            if (part.length() > 0) {
                recent.add(part);
            }
        }
        return recent;
    }

    /**
     * Takes an explicit id, unlike the other recent methods, so any account's list can be cleared.
     */
    public void clearRecent(String id) {
        prefs.edit().remove(scopedKey(RECENT, id)).apply();
    }

    /**
     * Saved under the active account; getAccountInfo reads it back by id.
     */
    public void setAccount(String info) {
        prefs.edit().putString(scopedKey("account", getActive()), info).apply();
    }

    public void setActive(String id) {
        prefs.edit().putString("active", id).apply();
    }

    /**
     * An empty guide removes the key instead of storing an encrypted empty string. guideAt is
     * cleared in the same edit either way, so getGuideAt returns 0 until setGuideAt runs again.
     */
    public void setGuide(String guide) {
        SharedPreferences.Editor edit = prefs.edit();
        if (guide.length() == 0) {
            edit.remove(scopedKey(GUIDE, getActive()));
        } else {
            edit.putString(scopedKey(GUIDE, getActive()), encrypt(guide));
        }
        edit.remove(scopedKey("guideAt", getActive())).apply();
    }

    public String getGuide() {
        String raw = prefs.getString(scopedKey(GUIDE, getActive()), null);
        if (raw == null) {
            return "";
        }
        // Any failure, such as a missing key or a damaged value, yields "", the same as an unset
        // guide.
        try {
            return decrypt(raw);
        } catch (Throwable error) {
            return "";
        }
    }

    public long getGuideAt() {
        return prefs.getLong(scopedKey("guideAt", getActive()), 0);
    }

    public void setGuideAt(long checkedAt) {
        prefs.edit().putLong(scopedKey("guideAt", getActive()), checkedAt).apply();
    }

    public void setHidden(Set<String> names) {
        prefs.edit().putStringSet(scopedKey("hidden", getActive()), names).apply();
    }

    @SuppressWarnings("unchecked")
    public Set<String> getHidden() {
        // Returns a mutable copy, so callers can change it without touching the set that
        // SharedPreferences holds, which must not be modified.
        Set<String> stored = prefs.getStringSet(scopedKey("hidden", getActive()), SetsKt.emptySet());
        return CollectionsKt.toMutableSet(stored == null ? SetsKt.emptySet() : stored);
    }

    public void setLocked(Set<String> names) {
        prefs.edit().putStringSet(scopedKey("locked", getActive()), names).apply();
    }

    @SuppressWarnings("unchecked")
    public Set<String> getLocked() {
        Set<String> stored = prefs.getStringSet(scopedKey("locked", getActive()), SetsKt.emptySet());
        return CollectionsKt.toMutableSet(stored == null ? SetsKt.emptySet() : stored);
    }

    /**
     * -1 means never set; isGrid uses this value as its fallback.
     */
    public int getView() {
        return prefs.getInt("view", -1);
    }

    public void setView(int mode) {
        prefs.edit().putInt("view", mode).apply();
    }

    /**
     * Whether LiveActivity opens on the TV guide rather than the channel list.
     */
    public boolean getGuideMode() {
        return prefs.getBoolean("guideMode", false);
    }

    public void setGuideMode(boolean guide) {
        prefs.edit().putBoolean("guideMode", guide).apply();
    }

    public boolean isGrid() {
        // Until grid is written, grid is assumed only when view equals 1.
        return prefs.getBoolean("grid", getView() == 1);
    }

    public void setGrid(boolean grid) {
        prefs.edit().putBoolean("grid", grid).apply();
    }

    public int getScale() {
        return prefs.getInt("scale", 0);
    }

    public void setScale(int scale) {
        prefs.edit().putInt("scale", scale).apply();
    }

    public boolean isRotate() {
        return prefs.getBoolean("rotate", true);
    }

    public void setRotate(boolean rotate) {
        prefs.edit().putBoolean("rotate", rotate).apply();
    }

    public boolean isRows() {
        return prefs.getBoolean("rows", false);
    }

    public void setRows(boolean rows) {
        prefs.edit().putBoolean("rows", rows).apply();
    }

    public boolean isPreview() {
        return prefs.getBoolean("preview", true);
    }

    public void setPreview(boolean preview) {
        prefs.edit().putBoolean("preview", preview).apply();
    }

    public boolean isNoticeSeen() {
        return prefs.getBoolean("noticeSeen", false);
    }

    public void setNoticeSeen(boolean shown) {
        prefs.edit().putBoolean("noticeSeen", shown).apply();
    }

    public long getUpdateCheck() {
        return prefs.getLong("updateCheck", 0);
    }

    public void setUpdateCheck(long checked) {
        prefs.edit().putLong("updateCheck", checked).apply();
    }

    public void setBackground(String path) {
        prefs.edit().putString("background", path).apply();
    }

    public String getBackground() {
        String value = prefs.getString("background", "");
        return value == null ? "" : value;
    }

    /**
     * Only checks that a hash exists; setPin writes pin and pinSalt together and removes them
     * together.
     */
    public boolean hasPin() {
        return prefs.contains("pin");
    }

    /**
     * Hashes the candidate with the stored salt and compares the hex strings. With no pin stored,
     * the saved value is null, and hashWithSalt never returns null, so the result is false.
     */
    public boolean verifyPin(String pin) {
        String salt = prefs.getString("pinSalt", "");
        return Intrinsics.areEqual(hashWithSalt(salt != null ? salt : "", pin), prefs.getString("pin", null));
    }

    /**
     * null clears the pin, its salt and lockStart. Otherwise a fresh 12-byte salt is stored as 24
     * hex characters, and the stored hash is taken over that hex string followed by the pin.
     */
    public void setPin(String pin) {
        if (pin == null) {
            prefs.edit().remove("pin").remove("pinSalt").remove("lockStart").apply();
            return;
        }
        byte[] salt = new byte[12];
        new SecureRandom().nextBytes(salt);
        String saltHex = ArraysKt.joinToString(salt, "", "", "", -1, "...", given -> formatHexByte(given));
        String hash = hashWithSalt(saltHex, pin);
        prefs.edit().putString("pinSalt", saltHex).putString("pin", hash).apply();
    }

    /**
     * lockStart counts only while a pin exists, so a stored true without a pin reads as false.
     */
    public boolean isLockStart() {
        return hasPin() && prefs.getBoolean("lockStart", false);
    }

    public void setLockStart(boolean locked) {
        prefs.edit().putBoolean("lockStart", locked).apply();
    }

    public void setAdult(boolean showAdult) {
        prefs.edit().putBoolean("adult", showAdult).apply();
    }

    public boolean isAdult() {
        return prefs.getBoolean("adult", false);
    }

    /**
     * Same scheme as setGuide: an empty key removes the entry, and anything else is stored
     * encrypted.
     */
    public void setSubdl(String key) {
        SharedPreferences.Editor edit = prefs.edit();
        if (key.length() == 0) {
            edit.remove("subdl");
        } else {
            edit.putString("subdl", encrypt(key));
        }
        edit.apply();
    }

    /**
     * Decryption failures return "", the same as an unset key.
     */
    public String getSubdlKey() {
        String raw = prefs.getString("subdl", null);
        if (raw == null) {
            return "";
        }
        try {
            return decrypt(raw);
        } catch (Throwable error) {
            return "";
        }
    }

    public void setTmdb(String key) {
        prefs.edit().putString("tmdb", key).apply();
    }

    public String getTmdb() {
        String value = prefs.getString("tmdb", "");
        return value == null ? "" : value;
    }

    public void setAutoSubtitles(boolean enabled) {
        prefs.edit().putBoolean("autoSubtitles", enabled).apply();
    }

    public boolean isAutoSubtitles() {
        return prefs.getBoolean("autoSubtitles", true);
    }

    public void setSubSize(int steps) {
        prefs.edit().putInt("subSize", steps).apply();
    }

    public int getSubSize() {
        return prefs.getInt("subSize", 1);
    }

    public void setSubLift(int steps) {
        prefs.edit().putInt("subLift", steps).apply();
    }

    public int getSubLift() {
        return prefs.getInt("subLift", 1);
    }

    public void setSubColour(int id) {
        prefs.edit().putInt("subColour", id).apply();
    }

    public int getSubColour() {
        return prefs.getInt("subColour", 0);
    }

    public void setSubBack(int id) {
        prefs.edit().putInt("subBack", id).apply();
    }

    public int getSubBack() {
        return prefs.getInt("subBack", 0);
    }

    public void setTheme(int index) {
        prefs.edit().putInt("theme", index).apply();
    }

    public int getTheme() {
        return prefs.getInt("theme", 0);
    }

    public void setBackup(int backup) {
        prefs.edit().putInt("backup", backup).apply();
    }

    public int getBackup() {
        return prefs.getInt("backup", 0);
    }

    public void setLanguage(String code) {
        prefs.edit().putString("language", code).apply();
    }

    public String getLanguage() {
        String value = prefs.getString("language", "");
        return value == null ? "" : value;
    }

    public void setLanguageAsked(boolean asked) {
        prefs.edit().putBoolean("languageAsked", asked).apply();
    }

    public boolean isLanguageAsked() {
        return prefs.getBoolean("languageAsked", false);
    }

    /**
     * Takes SHA-256 over the UTF-8 bytes of salt followed by pin and returns it as 64 lowercase
     * hex characters. Checked exceptions are rethrown unchanged through sneakyThrow.
     */
    public String hashWithSalt(String salt, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = (salt + pin).getBytes(Charsets.UTF_8);
            return ArraysKt.joinToString(digest.digest(bytes), "", "", "", -1, "...", given -> formatHexByteChars(given));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @SuppressWarnings("unchecked")
    public java.util.List<Account> loadAccounts() {
        // The encrypted JSON array of per-account JSON strings that saveAccounts writes.
        String raw = prefs.getString("accounts", null);
        if (raw != null) {
            try {
                JSONArray array = new JSONArray(decrypt(raw));
                // Walks indices 0 to length minus 1 and parses each entry with
                // Account.Companion.fromJson.
                Iterable<?> indices = RangesKt.until(0, array.length());
                java.util.List<Account> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
                Iterator<?> it = indices.iterator();
                while (it.hasNext()) {
                    int index = ((IntIterator) it).nextInt();
                    result.add(Account.Companion.fromJson(array.getString(index)));
                }
                return result;
            } catch (Throwable error) {
                return CollectionsKt.emptyList();
            }
        }
        // Older versions stored a single account under "playlist".
        String legacy = prefs.getString("playlist", null);
        // Read only when accounts is absent.
        if (legacy == null) {
            return CollectionsKt.emptyList();
        }
        try {
            return CollectionsKt.listOf(Account.Companion.fromJson(decrypt(legacy)));
        } catch (Throwable error) {
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Sets the cache to the caller's own list instance before writing, so getAccounts returns
     * exactly this list afterwards.
     */
    public void saveAccounts(java.util.List<Account> accounts) {
        // Keep the cache in step with what is written.
        accountsCache = accounts;
        JSONArray array = new JSONArray();
        Iterator<Account> iterator = accounts.iterator();
        while (iterator.hasNext()) {
            array.put(iterator.next().toJson());
        }
        // Removing playlist in the same edit means loadAccounts never falls back to it once
        // accounts has been written.
        prefs.edit().putString("accounts", encrypt(array.toString())).remove("playlist").apply();
    }

    /**
     * An empty id returns base unchanged: ("recent", "") gives "recent", and ("recent", "x1")
     * gives "recent.x1".
     */
    public String scopedKey(String base, String id) {
        if (id.length() == 0) return base;
        return base + "." + id;
    }

    /**
     * Returns Base64, with no line breaks, of the IV followed by the ciphertext and GCM tag. Every
     * call uses a new IV, so the same input encrypts differently each time.
     */
    public String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // Below API 23 the 12-byte IV is made here; from API 23 on the cipher picks its own IV
            // at init, and getIV below reads it back.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                SecretKey key = getOrCreateKey();
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            }
            // decrypt takes the first 12 bytes as the IV, so the IV placed here has to be 12 bytes
            // long.
            byte[] iv = cipher.getIV();
            byte[] plain = value.getBytes(Charsets.UTF_8);
            // Stored as IV followed by ciphertext.
            return Base64.encodeToString(ArraysKt.plus(iv, cipher.doFinal(plain)), Base64.NO_WRAP);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public String decrypt(String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Flag 2 is Base64.NO_WRAP, matching encrypt.
        byte[] packed = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(CIPHER);
        SecretKey key = getOrCreateKey();
        byte[] iv = ArraysKt.copyOfRange(packed, 0, 12);
        // Mode 2 is decrypt. doFinal checks the 128-bit tag and throws if the data or key do not
        // match.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(ArraysKt.copyOfRange(packed, 12, packed.length)), Charsets.UTF_8);
    }

    /**
     * Returns the same AES key on every call so stored values stay readable. Below API 23 the key
     * comes from LegacyKeys; otherwise it is the key under ALIAS in AndroidKeyStore, generated on
     * first use for GCM without padding.
     */
    public SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return LegacyKeys.INSTANCE.getKey(context);
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The keystore has to be loaded before getKey; null means no load parameters.
        store.load(null);
        SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
        if (existing != null) {
            return existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
        return generator.generateKey();
    }

    /**
     * A Byte formatted with %02x prints as unsigned two-digit hex, so -1 becomes "ff" and 10
     * becomes "0a", and every byte adds exactly two characters.
     */
    public static CharSequence formatHexByte(byte value) {
        return String.format("%02x", Arrays.copyOf(new Object[]{value}, 1));
    }

    /**
     * Same output as formatHexByte; hashWithSalt uses this one.
     */
    public static CharSequence formatHexByteChars(byte value) {
        return String.format("%02x", Arrays.copyOf(new Object[]{value}, 1));
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it. The RuntimeException
     * return type only lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds no state; both constructors do nothing.
     */
    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {}
    }

}
