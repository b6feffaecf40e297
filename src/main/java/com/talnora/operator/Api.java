/*
 * Client for a local center server over HTTP. It keeps the session token and network key in
 * private SharedPreferences, encrypted with an AES-GCM key from the Android Keystore. It reaches
 * the server through a manually saved center, a center found by UDP broadcast, or the last saved
 * address. Requests flow from call or upload through withCenter, which picks the target and
 * retries once after rediscovery if a non-manual connection fails, and then through callAt, which
 * performs the whitelisted /api/v2/ exchange. Static helpers read JSON fields stored under either
 * camelCase or capitalized names.
 */
package com.talnora.operator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    /**
     * Upload ceiling of 31,457,280 bytes, checked by upload before any connection is made.
     */
    static final int MAX_UPLOAD = 30 * 1024 * 1024;
    /**
     * Cap on buffered response bytes, checked before each chunk is appended in callAt.
     */
    private static final int MAX_RESPONSE = 16 * 1024 * 1024;
    /**
     * Keystore alias of the AES key that protects every secure_ entry.
     */
    private static final String ALIAS = "TalnoraSession";
    final Context context;
    final SharedPreferences prefs;
    /**
     * Last discovered center, set only by discover and cleared whenever manual mode changes;
     * volatile because withCenter reads it without the lock.
     */
    private volatile Center center;
    /**
     * Non-null means manual mode, which takes precedence over center in withCenter and discover.
     */
    private volatile Center manualCenter;

    Api(Context value) {
        // The application context is kept so the instance does not hold on to a caller's Activity.
        context = value.getApplicationContext();
        prefs = context.getSharedPreferences("talnora", Context.MODE_PRIVATE);
        // Any plain-text token is dropped, so the token lives only under secure_token.
        prefs.edit().remove("token").apply();
        String legacy = prefs.getString("networkKey", "");
        // A legacy value containing ':' is treated as iv:ciphertext and decrypted; otherwise it is
        // re-stored as is. secure removes the plain entry in the same commit. On failure it is
        // only logged and the legacy entry stays.
        if (!legacy.isEmpty() && plain("secure_networkKey").isEmpty()) {
            try {
                secure("networkKey", legacy.contains(":") ? decrypt(legacy) : legacy);
            } catch (Exception error) {
                Log.w("TalnoraApi", "Network key migration failed", error);
            }
        } else if (!legacy.isEmpty()) {
            // An encrypted copy already exists, so the plain-text leftover is just removed.
            prefs.edit().remove("networkKey").apply();
        }
        if (!"true".equals(plain("rememberUsername"))) prefs.edit().remove("username").apply();
        // Manual mode is restored only with a non-empty address and a key of at least 16
        // characters; otherwise the flag stays set but manualCenter remains null.
        if ("true".equals(plain("manualConnection"))) {
            String manualAddress = plain("address");
            String manualKey = secure("networkKey");
            if (!manualAddress.isEmpty() && manualKey.length() >= 16)
                manualCenter = new Center(manualAddress, "", manualKey);
        }
    }

    /**
     * Missing entries read as "", so callers test with isEmpty rather than null.
     */
    String plain(String name) { return prefs.getString(name, ""); }
    void plain(String name, String value) { prefs.edit().putString(name, value).apply(); }
    /**
     * The address is normalized first, so a bad address throws before anything is stored. The key
     * is committed before the address and flag.
     */
    synchronized void useManualConnection(String inputAddress, String networkKey) throws Exception {
        String address = normalize(inputAddress);
        if (networkKey.length() < 16) throw new Exception("Bağlantı anahtarı eksik.");
        secure("networkKey", networkKey);
        // commit is synchronous, so a failed write is reported instead of being lost as with
        // apply.
        if (!prefs.edit()
                .putString("address", address)
                .putString("manualConnection", "true")
                .commit()) {
            throw new Exception("Bağlantı bilgileri kaydedilemedi.");
        }
        // Dropping the discovered center keeps it from being used once the manual one is set.
        center = null;
        manualCenter = new Center(address, "", networkKey);
    }
    boolean isManualConnection() { return manualCenter != null; }
    /**
     * Only the flag is removed; the saved address and key stay, so withCenter falls back to that
     * address until a rediscovery overwrites it.
     */
    synchronized void clearManualConnection() {
        manualCenter = null;
        center = null;
        prefs.edit().remove("manualConnection").apply();
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated lazily on first use, with GCM and no padding to match the
        // AES/GCM/NoPadding transformation used below.
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    /**
     * Returns "" when the entry is absent. Any decryption failure deletes the entry, so later
     * reads return "" instead of failing again.
     */
    String secure(String name) {
        String value = plain("secure_" + name);
        if (value.isEmpty()) return "";
        try { return decrypt(value); }
        catch (Exception error) {
            prefs.edit().remove("secure_" + name).apply();
            return "";
        }
    }

    private String decrypt(String value) throws Exception {
        // Expected form is base64(iv):base64(ciphertext with tag). The -1 limit keeps empty
        // trailing parts, so "abc:" yields two parts and fails at decoding rather than at the
        // count check.
        String[] parts = value.split(":", -1);
        if (parts.length != 2) throw new IllegalArgumentException("Invalid encrypted value");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the Keystore's GCM default, so doFinal also verifies
        // integrity and throws on any mismatch.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    void secure(String name, String value) throws Exception {
        // Any plain entry of the same name is removed in the same commit as the encrypted write.
        SharedPreferences.Editor editor = prefs.edit().remove(name);
        // Storing a different token also drops pending and seen; re-storing the same token keeps
        // them.
        if ("token".equals(name) && !value.equals(secure("token")))
            editor.remove("pending").remove("seen");
        // An empty value deletes the encrypted entry instead of encrypting "".
        if (value.isEmpty()) {
            if (!editor.remove("secure_" + name).commit())
                throw new Exception("Güvenli bilgiler kaydedilemedi.");
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the Keystore picks a fresh random IV for each write; it is read back
        // with getIV and stored before the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        if (!editor.putString("secure_" + name, encoded).commit())
            throw new Exception("Güvenli bilgiler kaydedilemedi.");
    }

    static String normalize(String value) throws Exception {
        String text = value.trim();
        if (text.isEmpty() || text.matches("[0-9]+"))
            throw new Exception("Merkez bilgisayar adı veya IP adresi ve portu gerekli: merkez-pc:57421");
        if (!text.contains("://")) text = "http://" + text;
        URI parsed;
        try { parsed = new URI(text); }
        catch (Exception error) { throw new Exception("Merkez adresi geçersiz.", error); }
        String scheme = parsed.getScheme();
        // Hosts the URI parser cannot read as server-based give a null host and are rejected here.
        // A path other than "" or "/", user info, a query or a fragment is also refused.
        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
                || parsed.getHost() == null || parsed.getHost().isEmpty()
                || parsed.getRawUserInfo() != null
                || (parsed.getRawPath() != null && !parsed.getRawPath().isEmpty()
                && !parsed.getRawPath().equals("/"))
                || parsed.getRawQuery() != null || parsed.getRawFragment() != null
                || parsed.getPort() > 65535) {
            throw new Exception("Merkez adresi geçersiz.");
        }
        // getPort returns -1 when no port is given, which selects the default 57421; an explicit
        // port 0 is rejected below.
        int port = parsed.getPort() < 0 ? 57421 : parsed.getPort();
        if (port < 1) throw new Exception("Merkez portu geçersiz.");
        return scheme.toLowerCase(Locale.ROOT) + "://" + parsed.getHost() + ":" + port;
    }

    /**
     * The whitelist is checked before any network work. Only a login body is rewritten, so that it
     * carries the selected center's key.
     */
    JSONObject call(String method, String path, JSONObject request) throws Exception {
        if (!allowed(method, path)) throw new IllegalArgumentException("Desteklenmeyen API isteği.");
        return withCenter(path, (address, selected) -> {
            JSONObject adjusted = loginBody(path, request, selected);
            return callAt(method, path, adjusted == null ? null
                            : adjusted.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8", address, 20_000);
        });
    }

    /**
     * A null name becomes model.step. URLEncoder turns spaces into '+', which are rewritten as %20
     * to fit the path pattern, so "my part.step" becomes my%20part.step. A name containing '*'
     * stays unencoded and is refused by allowed.
     */
    JSONObject upload(String name, byte[] content) throws Exception {
        if (content == null || content.length == 0) throw new Exception("STEP dosyası boş.");
        if (content.length > MAX_UPLOAD) throw new Exception("STEP dosyası 30 MB sınırını aşıyor.");
        String file = URLEncoder.encode(name == null ? "model.step" : name, "UTF-8")
                .replace("+", "%20");
        String path = "files?name=" + file;
        if (!allowed("POST", path)) throw new IllegalArgumentException("Desteklenmeyen API isteği.");
        // Uploads get a 180 s read timeout against 20 s for JSON calls.
        return withCenter(path, (address, selected) ->
                callAt("POST", path, content, "application/octet-stream", address, 180_000));
    }

    /**
     * Target order: manual center, cached center, discovery (only for login), then the saved
     * address. Discovery errors at this point are ignored so that the saved address can still be
     * tried.
     */
    private JSONObject withCenter(String path, Exchange request) throws Exception {
        Center manual = manualCenter;
        Center active = manual != null ? manual : center;
        if (active == null && "login".equals(path)) {
            try { active = discover(); } catch (Exception ignored) { }
        }
        String address = active == null ? plain("address") : active.address;
        if (address.trim().isEmpty())
            throw new Exception("Yerel ağda merkez bulunamadı. Elle bağlan bölümünden adres girin.");
        // The saved address is normalized again because it may predate the current rules.
        address = normalize(address);
        try { return request.at(address, active); }
        catch (ConnectionFailure failure) {
            // A manual center is never replaced by discovery.
            if (manual != null) {
                throw new Exception("Elle seçilen merkeze bağlanılamadı. Adres ve ağı kontrol edin.",
                        failure);
            }
            Center discovered;
            // A successful discover also stores the new key and address. The retry passes the
            // discovered center, so loginBody then uses discovered.key.
            try { discovered = discover(); } catch (Exception error) {
                throw new Exception("Merkeze bağlanılamadı. Adres ve ağı kontrol edin.", failure);
            }
            try { return request.at(discovered.address, discovered); }
            catch (ConnectionFailure error) {
                throw new Exception("Merkeze bağlanılamadı. Adres ve ağı kontrol edin.", error);
            }
        }
    }

    /**
     * The center argument is null when the saved address is used without a known center.
     */
    private interface Exchange {
        JSONObject at(String address, Center active) throws Exception;
    }

    /**
     * Marks an IOException raised before any HTTP status was read, the only case withCenter
     * retries.
     */
    private static class ConnectionFailure extends Exception {
        ConnectionFailure(Exception cause) { super(cause); }
    }

    /**
     * Segments allow only unreserved characters and '%', so an encoded id cannot add '/' or '?'.
     * Example: baskets/abc passes, baskets/a/b does not. The files name may be empty.
     */
    private static boolean allowed(String method, String path) {
        if ("POST".equals(method))
            return "login".equals(path) || "action".equals(path) || "password".equals(path)
                    || path.matches("files\\?name=[A-Za-z0-9._~%-]*");
        if ("DELETE".equals(method))
            return "notifications".equals(path)
                    || path.matches("notifications/" + "[A-Za-z0-9._~%-]+");
        if (!"GET".equals(method)) return false;
        return "state".equals(path) || "library".equals(path) || "machines".equals(path)
                || path.matches("geometry/(tool|holder|assembly)/" + "[A-Za-z0-9._~%-]+")
                || path.matches("(baskets|purchases)\\?scope=(active|history|all)")
                || "baskets/history".equals(path)
                || "purchases/history".equals(path)
                || path.matches("baskets/" + "[A-Za-z0-9._~%-]+");
    }

    /**
     * Works for both shapes of response, since callAt wraps a top-level array under items.
     */
    JSONArray list(String path) throws Exception { return a(call("GET", path, null), "items"); }

    private JSONObject loginBody(String path, JSONObject request, Center active) throws Exception {
        // The caller's object is copied, never modified. With no selected center, the key comes
        // from secure storage.
        if (!"login".equals(path) || request == null) return request;
        JSONObject copy = new JSONObject(request.toString());
        copy.put("networkKey", active != null ? active.key : secure("networkKey"));
        return copy;
    }

    private JSONObject callAt(String method, String path, byte[] body, String contentType,
            String address, int readTimeout) throws Exception {
        HttpURLConnection connection = null;
        // Stays 0 until a response code is read; the IOException handler uses it to tell a
        // transport failure from an unreadable response.
        int status = 0;
        try {
            connection = (HttpURLConnection) new URL(address + "/api/v2/" + path).openConnection();
            // Redirects are not followed; a 3xx status falls through to Failure below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Talnora-Cihaz",
                    URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8")
                            .replace("+", "%20"));
            connection.setRequestProperty("X-Talnora-Tur", "Android");
            // Login is the only path sent without a bearer token. Other paths without a stored
            // token fail with 401 before anything is sent.
            if (!"login".equals(path)) {
                String token = secure("token");
                if (token.isEmpty())
                    throw new Failure(401, "Oturum açmanız gerekiyor.");
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Fixed-length streaming sends the exact body size as Content-Length instead of
                // buffering or chunking.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(body); }
            }
            status = connection.getResponseCode();
            // Error statuses read the error stream, which may be null and then yields an empty
            // body.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream source = input) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = source.read(buffer)) != -1) {
                        // Exceeding the cap throws a plain Exception, which is not an IOException,
                        // so no retry is triggered.
                        if (output.size() + read > MAX_RESPONSE)
                            throw new Exception("Merkez yanıtı çok büyük.");
                        output.write(buffer, 0, read);
                    }
                }
            }
            JSONObject result;
            try {
                // Empty text becomes {}, a JSON array becomes {"items":[...]}, and anything else
                // is parsed as an object.
                String text = output.toString("UTF-8").trim();
                result = text.isEmpty() ? new JSONObject()
                        : text.startsWith("[") ? new JSONObject().put("items", new JSONArray(text))
                        : new JSONObject(text);
            } catch (Exception error) {
                // An unparseable error body still reports its status as a Failure; an unparseable
                // success body is a read error.
                if (status >= 400) throw new Failure(status, "Merkez isteği başarısız: " + status);
                throw new Exception("Merkez yanıtı okunamadı.", error);
            }
            if (status >= 300) {
                // Only the lowercase error field is read here, not its capitalized form.
                String message = result.optString("error", "");
                if (message.isEmpty())
                    message = status == 401 ? "Oturum sona erdi. Yeniden giriş yapın."
                            : "Merkez isteği başarısız: " + status;
                throw new Failure(status, message);
            }
            return result;
        } catch (IOException error) {
            // An IOException after an error status is not a connection problem and is not retried.
            // One before any status, or after a 2xx such as a read timeout, becomes
            // ConnectionFailure.
            if (status >= 300) throw new Exception("Merkez yanıtı okunamadı: " + status, error);
            throw new ConnectionFailure(error);
        } finally {
            // Runs on every path, including thrown Failures.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * kind is not encoded; allowed limits it to tool, holder or assembly. The id is trimmed and
     * percent-encoded.
     */
    JSONObject geometry(String kind, String id) throws Exception {
        if (id == null || id.trim().isEmpty())
            throw new Exception("Görünüm için kayıt bulunamadı.");
        return call("GET", "geometry/" + kind + "/"
                + URLEncoder.encode(id.trim(), "UTF-8").replace("+", "%20"), null);
    }

    /**
     * Carries the HTTP status, or 401 when no token was stored.
     */
    static class Failure extends Exception { final int status; Failure(int value, String message) { super(message); status = value; } }

    JSONObject action(JSONObject request) throws Exception {
        if (s(request, "name").isEmpty()) throw new Exception("İşlem adı eksik.");
        JSONObject action = new JSONObject(request.toString());
        // A caller-supplied actionId is kept; otherwise a random UUID is assigned.
        if (s(action, "actionId").isEmpty()) action.put("actionId", UUID.randomUUID().toString());
        String pendingText = plain("pending");
        // If the stored pending action matches this one as serialized text without actionId, its
        // id is reused, so resending the same action repeats the same id.
        if (!pendingText.isEmpty()) {
            try {
                JSONObject previous = new JSONObject(pendingText);
                JSONObject withoutIdentifier = new JSONObject(action.toString());
                withoutIdentifier.remove("actionId");
                String previousIdentifier = s(previous, "actionId");
                previous.remove("actionId");
                if (!previousIdentifier.isEmpty() && previous.toString().equals(
                        withoutIdentifier.toString())) {
                    action.put("actionId", previousIdentifier);
                }
            } catch (Exception ignored) { }
        }
        // The action is committed before sending; if that write fails, nothing goes over the
        // network.
        if (!prefs.edit().putString("pending", action.toString()).commit())
            throw new Exception("İşlem güvenli şekilde kaydedilemedi.");
        JSONObject response = call("POST", "action", action);
        // Reached only after a successful call, so a failed send leaves pending in place for the
        // next identical action.
        prefs.edit().remove("pending").commit();
        return response;
    }

    /**
     * Manual mode short-circuits before any network work, and the broadcast runs outside the lock.
     */
    Center discover() throws Exception {
        Center manual = manualCenter;
        if (manual != null) return manual;
        Center discovered = discoverCandidate();
        synchronized (this) {
            // Re-checked under the lock because manual mode may have been set during the
            // broadcast. That prevents a discovered key and address from overwriting it.
            if (manualCenter != null) return manualCenter;
            secure("networkKey", discovered.key);
            plain("address", discovered.address);
            center = discovered;
            return discovered;
        }
    }

    private Center discoverCandidate() throws Exception {
        byte[] payload = "TALNORA-BUL-1".getBytes(StandardCharsets.UTF_8);
        // Once a network key is known, only a center answering with that same key is taken.
        String known = secure("networkKey");
        // The whole search, covering sends and replies, is bounded by a 1.8 s window.
        long deadline = SystemClock.elapsedRealtime() + 1800;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            try {
                // The limited broadcast is sent first, then each up, non-loopback interface's IPv4
                // broadcast, all to port 57422. Send errors are skipped so that one failing route
                // does not stop the others.
                socket.send(new DatagramPacket(payload, payload.length,
                        InetAddress.getByName("255.255.255.255"), 57422));
            } catch (Exception ignored) { }
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) throw new Exception("Ağ bağdaştırıcısı bulunamadı.");
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    InetAddress broadcast = address.getBroadcast();
                    if (!(address.getAddress() instanceof Inet4Address) || broadcast == null) continue;
                    try {
                        socket.send(new DatagramPacket(payload, payload.length,
                                broadcast, 57422));
                    } catch (Exception ignored) { }
                }
            }
            byte[] buffer = new byte[2048];
            while (SystemClock.elapsedRealtime() < deadline) {
                // The timeout is the remaining time, with a floor of 1 ms because 0 would mean
                // wait forever.
                socket.setSoTimeout((int)Math.max(1, deadline - SystemClock.elapsedRealtime()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try { socket.receive(packet); }
                catch (SocketTimeoutException ignored) { break; }
                try {
                    // Port must be present as an integer; Name and Key are read under these exact
                    // capitalized names.
                    JSONObject response = new JSONObject(new String(packet.getData(), packet.getOffset(),
                            packet.getLength(), StandardCharsets.UTF_8));
                    int port = response.getInt("Port");
                    String name = response.optString("Name", "");
                    String key = response.optString("Key", "");
                    // Port must lie within 1024 to 65535, the name must be non-empty and the key
                    // at least 16 characters; otherwise the reply is skipped and listening
                    // continues.
                    if (port < 1024 || port > 65535 || name.isEmpty() || key.length() < 16
                            || (!known.isEmpty() && !known.equals(key))) continue;
                    // The address is the reply's source IP, not anything in its body, and the
                    // first acceptable reply wins.
                    return new Center(normalize("http://" + packet.getAddress().getHostAddress()
                            + ":" + port), name, key);
                } catch (Exception ignored) { }
            }
        } catch (Exception error) {
            // Socket and interface errors are wrapped. Only an empty or unacceptable window
            // reaches the final throw.
            throw new Exception("Yerel ağda merkez araması başarısız.", error);
        }
        throw new Exception("Yerel ağda merkez bulunamadı. Adresi elle girin.");
    }

    // Accepts both camelCase and PascalCase property names.
    static String k(JSONObject object, String preferred) {
        // Example: for "name", returns "name" if present, else "Name", even when neither exists,
        // so later opt calls fall back to their defaults. An empty key throws at charAt.
        return object.has(preferred) ? preferred
                : Character.toUpperCase(preferred.charAt(0)) + preferred.substring(1);
    }

    static String s(JSONObject object, String preferred) {
        if (object == null) return "";
        String key = k(object, preferred);
        // A JSON null reads as "" rather than the text "null".
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    static JSONArray a(JSONObject object, String preferred) {
        // A missing field or one that is not an array gives a new empty array, not attached to the
        // object.
        if (object == null) return new JSONArray();
        JSONArray array = object.optJSONArray(k(object, preferred));
        return array == null ? new JSONArray() : array;
    }

    static JSONObject o(JSONObject object, String preferred) {
        if (object == null) return new JSONObject();
        // Same fallback as a, with an empty object for missing or non-object values.
        JSONObject value = object.optJSONObject(k(object, preferred));
        return value == null ? new JSONObject() : value;
    }

    static boolean b(JSONObject object, String preferred) {
        // False for a null object or a missing field.
        return object != null && object.optBoolean(k(object, preferred), false);
    }

    static int n(JSONObject object, String preferred) {
        // 0 for a null object or a missing field.
        return object == null ? 0 : object.optInt(k(object, preferred), 0);
    }

    /**
     * Immutable target. The name is empty for manually entered centers; key is the network key
     * sent at login.
     */
    static final class Center {
        final String address;
        final String name;
        final String key;
        Center(String address, String name, String key) {
            this.address = address;
            this.name = name;
            this.key = key;
        }
    }
}
