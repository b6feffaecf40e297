package com.talnora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the center, the tool crib's PC program that the app talks to on the LAN. It serves
 * the app's /api/v2 paths from data kept in memory, loaded from center-seed.json, applies the
 * app's commands, computes geometry from the library records, and answers the discovery datagram
 * when started alone. The crib's own steps (preparing batches, offering alternatives, taking
 * returns) come from the seed.
 */
public final class Center {
    private static final String MISSING = "Bu kayıt için geometri bulunamadı.";
    private final JSONObject data;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JSONObject> applied = new HashMap<>();
    private final Map<String, JSONObject> assemblies = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer http;
    private DatagramSocket discovery;
    private int counter = 100;

    public Center(String seed) throws Exception { data = new JSONObject(seed); }

    /** The seed from the test class path, or from stubs/ when started alone. */
    public static Center fromSeed() throws Exception {
        try (InputStream input = Center.class.getResourceAsStream("/center-seed.json")) {
            if (input != null) return new Center(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        return new Center(new String(Files.readAllBytes(Paths.get("stubs", "center-seed.json")), StandardCharsets.UTF_8));
    }

    public String networkKey() throws Exception { return data.getString("networkKey"); }

    /** Serves HTTP on host:port (0 picks a free port) and returns the port. */
    public synchronized int start(String host, int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/api/v2/", this::exchange);
        http.start();
        return http.getAddress().getPort();
    }

    /** Answers "TALNORA-BUL-1" on host:port with {"Port","Name","Key"}. */
    public void answerDiscovery(String host, int port) throws Exception {
        discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!discovery.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    discovery.receive(packet);
                    if (!"TALNORA-BUL-1".equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))) continue;
                    byte[] answer = new JSONObject().put("Port", http.getAddress().getPort()).put("Name", data.getString("name"))
                            .put("Key", networkKey()).toString().getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (Exception ignored) { }
            }
        }, "center-discovery");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (discovery != null) discovery.close();
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        Center center = fromSeed();
        int port = center.start(host, 57421);
        center.answerDiscovery(host, 57422);
        System.out.println("Merkez: http://" + host + ":" + port + "  bağlantı anahtarı: " + center.networkKey());
    }

    // ---- HTTP ----

    private static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private synchronized void exchange(HttpExchange exchange) {
        int status = 200;
        Object answer;
        try {
            String raw = exchange.getRequestURI().getRawPath().substring("/api/v2/".length());
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body;
            try (InputStream input = exchange.getRequestBody()) { body = input.readAllBytes(); }
            answer = route(exchange.getRequestMethod(), raw, query, body,
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Fail fail) {
            status = fail.status;
            answer = "{\"error\": " + JSONObject.quote(fail.getMessage()) + "}";
        } catch (Exception error) {
            status = 400;
            answer = "{\"error\": " + JSONObject.quote("İstek okunamadı: " + error.getMessage()) + "}";
        }
        try {
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    private Object route(String method, String path, String query, byte[] body, String authorization) throws Exception {
        if (method.equals("POST") && path.equals("login")) return login(json(body));
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String me = sessions.get(token);
        if (me == null) throw new Fail(401, "Oturum sona erdi. Yeniden giriş yapın.");
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) parts[i] = URLDecoder.decode(parts[i], "UTF-8");
        switch (method + " " + parts[0]) {
            case "GET state": return state(me);
            case "GET library": return data.getJSONObject("library");
            case "GET machines": return data.getJSONArray("machines");
            case "GET baskets": if (parts.length == 2) return find(data.getJSONArray("baskets"), parts[1], "Sepet bulunamadı.");
                break;
            case "GET geometry": if (parts.length == 3) return geometry(parts[1], parts[2]);
                break;
            case "POST action": return action(me, json(body));
            case "POST files": return upload(query, body);
            case "DELETE notifications": return removeNotices(me, parts.length == 2 ? parts[1] : null);
            default: break;
        }
        throw new Fail(404, "Bulunamadı.");
    }

    private static JSONObject json(byte[] body) throws Exception { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }

    private static String now() { return LocalDateTime.now().withNano(0).toString(); }

    private String nextId(String prefix) { return prefix + "-" + (++counter); }

    private static JSONObject find(JSONArray items, String id, String missing) throws Exception {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("id").equals(id)) return items.getJSONObject(i);
        throw new Fail(404, missing);
    }

    private static boolean has(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (values.optString(i).equals(value)) return true;
        return false;
    }

    // ---- Session and reads ----

    private JSONObject login(JSONObject request) throws Exception {
        String key = request.optString("networkKey");
        if (key.length() < 16 || !key.equals(networkKey())) throw new Fail(403, "Bağlantı anahtarı geçersiz.");
        JSONArray people = data.getJSONArray("people");
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            if (person.getString("username").equals(request.optString("username"))
                    && person.getString("password").equals(request.optString("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, person.getString("id"));
                return new JSONObject().put("token", token).put("fullName", person.getString("fullName"));
            }
        }
        throw new Fail(403, "Kullanıcı adı veya şifre hatalı.");
    }

    private static JSONObject publicPerson(JSONObject person) throws Exception {
        return new JSONObject().put("id", person.getString("id")).put("fullName", person.getString("fullName"))
                .put("roles", person.getJSONArray("roles"));
    }

    private JSONObject state(String me) throws Exception {
        JSONArray people = new JSONArray(), notices = new JSONArray(), all = data.getJSONArray("notifications");
        JSONArray baskets = new JSONArray(), stored = data.getJSONArray("baskets");
        // A draft is its owner's until it is sent.
        for (int i = 0; i < stored.length(); i++)
            if (!stored.getJSONObject(i).getString("status").equals("Taslak") || stored.getJSONObject(i).getString("ownerId").equals(me))
                baskets.put(stored.getJSONObject(i));
        for (int i = 0; i < data.getJSONArray("people").length(); i++) people.put(publicPerson(data.getJSONArray("people").getJSONObject(i)));
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("personId").equals(me)) notices.put(all.getJSONObject(i));
        return new JSONObject().put("me", publicPerson(find(data.getJSONArray("people"), me, "Kişi bulunamadı.")))
                .put("people", people).put("baskets", baskets)
                .put("purchases", data.getJSONArray("purchases")).put("notifications", notices);
    }

    private JSONObject upload(String query, byte[] body) throws Exception {
        if (query == null || !query.startsWith("name=") || body.length == 0) throw new Fail(400, "Dosya eksik.");
        String id = nextId("f");
        files.put(id, body);
        return new JSONObject().put("id", id).put("name", URLDecoder.decode(query.substring(5), "UTF-8"))
                .put("message", "Dosya kaydedildi.");
    }

    private JSONObject removeNotices(String me, String id) throws Exception {
        JSONArray all = data.getJSONArray("notifications");
        int removed = 0;
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject notice = all.getJSONObject(i);
            if (notice.getString("personId").equals(me) && (id == null || notice.getString("id").equals(id))) {
                all.remove(i);
                removed++;
            }
        }
        if (id != null && removed == 0) throw new Fail(404, "Bildirim bulunamadı.");
        return new JSONObject().put("message", removed + " bildirim silindi.");
    }

    private void notify(String personId, String text) throws Exception {
        data.getJSONArray("notifications").put(new JSONObject().put("id", nextId("nt")).put("personId", personId)
                .put("text", text).put("createdAt", now()).put("read", false));
    }

    private void notifyRole(String role, String text) throws Exception {
        JSONArray people = data.getJSONArray("people");
        for (int i = 0; i < people.length(); i++)
            if (has(people.getJSONObject(i).getJSONArray("roles"), role)) notify(people.getJSONObject(i).getString("id"), text);
    }

    private String fullName(String id) throws Exception { return find(data.getJSONArray("people"), id, "Kişi bulunamadı.").getString("fullName"); }

    // ---- Commands ----

    /** Applies a command once per actionId; a repeated id gets the first answer again. */
    private JSONObject action(String me, JSONObject request) throws Exception {
        String actionId = request.optString("actionId");
        if (applied.containsKey(actionId)) return applied.get(actionId);
        JSONObject answer = apply(me, request);
        if (!actionId.isEmpty()) applied.put(actionId, answer);
        return answer;
    }

    private JSONObject apply(String me, JSONObject request) throws Exception {
        String name = request.optString("name");
        if (name.equals("supplied")) return supplied(me, request);
        if (name.equals("createBasket")) return createBasket(me, request);
        JSONObject basket = find(data.getJSONArray("baskets"), request.optString("basketId"), "Sepet bulunamadı.");
        boolean owner = basket.getString("ownerId").equals(me), draft = basket.getString("status").equals("Taslak");
        String message;
        switch (name) {
            case "addLine":
                if (!owner || !draft) throw new Fail(409, "Kalem yalnız kendi taslak sepetinize eklenebilir.");
                int quantity = request.optInt("quantity", 0);
                if (quantity < 1 || quantity > 1000) throw new Fail(400, "Adet 1 ile 1000 arasında olmalı.");
                basket.getJSONArray("lines").put(new JSONObject().put("id", nextId("l")).put("definition", definition(request))
                        .put("quantity", quantity).put("remaining", quantity).put("cancelled", 0)
                        .put("note", request.optString("text")).put("offers", new JSONArray()).put("units", new JSONArray()));
                message = "Kalem sepete eklendi.";
                break;
            case "removeLine":
                if (!owner || !draft) throw new Fail(409, "Kalem yalnız kendi taslak sepetinizden çıkarılabilir.");
                JSONArray lines = basket.getJSONArray("lines");
                lines.remove(indexOf(lines, find(lines, request.optString("lineId"), "Kalem bulunamadı.")));
                message = "Kalem çıkarıldı.";
                break;
            case "submitBasket":
                if (!owner || !draft) throw new Fail(409, "Yalnız kendi taslak sepetiniz gönderilebilir.");
                if (basket.getJSONArray("lines").length() == 0) throw new Fail(409, "Boş sepet gönderilemez.");
                basket.put("status", "Gönderildi");
                notifyRole("Takımhane", fullName(me) + " \"" + basket.getString("name") + "\" sepetini gönderdi.");
                message = "Sepet takımhaneye gönderildi.";
                break;
            case "cancelBasket":
                if (!owner || closed(basket) || basket.getString("status").equals("Teslim tamamlandı"))
                    throw new Fail(409, "Bu sepetin kalan ihtiyacı iptal edilemez.");
                cancel(basket);
                notify(basket.getString("recipientId"), "\"" + basket.getString("name") + "\" sepetinin kalan ihtiyacı iptal edildi.");
                message = "Kalan ihtiyaç iptal edildi.";
                break;
            case "answerOffer":
                JSONObject offer = find(find(basket.getJSONArray("lines"), request.optString("lineId"), "Kalem bulunamadı.")
                        .getJSONArray("offers"), request.optString("offerId"), "Teklif bulunamadı.");
                if (!owner || !offer.getString("status").equals("Onay bekliyor")) throw new Fail(409, "Bu teklif yanıtlanamaz.");
                boolean accepted = request.optBoolean("accepted");
                offer.put("status", accepted ? "Kabul edildi" : "Reddedildi").put("answeredAt", now());
                notifyRole("Takımhane", "\"" + basket.getString("name") + "\" alternatifi " + (accepted ? "kabul edildi." : "reddedildi."));
                message = accepted ? "Alternatif kabul edildi." : "Alternatif reddedildi.";
                break;
            case "receiveBatch":
                if (!basket.getString("recipientId").equals(me)) throw new Fail(403, "Bu teslim size atanmamış.");
                JSONObject batch = find(basket.getJSONArray("batches"), request.optString("batchId"), "Teslim partisi bulunamadı.");
                if (!batch.optString("receivedAt").isEmpty()) throw new Fail(409, "Bu parti zaten teslim alındı.");
                batch.put("receivedAt", now());
                for (int i = 0; i < batch.getJSONArray("units").length(); i++)
                    unit(basket, batch.getJSONArray("units").getString(i)).put("receivedAt", batch.getString("receivedAt")).put("status", "Teslim alındı");
                settle(basket);
                notify(basket.getString("ownerId"), fullName(me) + " \"" + basket.getString("name") + "\" teslimini aldı.");
                message = "Teslim alındı.";
                break;
            case "placeUnit":
                if (!basket.getString("recipientId").equals(me)) throw new Fail(403, "Bu teslim size atanmamış.");
                JSONObject unit = unit(basket, request.optString("unitId"));
                if (unit.optString("receivedAt").isEmpty() || unit.optString("status").equals("İptal"))
                    throw new Fail(409, "Teslim alınmamış birimin konumu bildirilemez.");
                if (request.optBoolean("installed") && request.optString("machine").isEmpty())
                    throw new Fail(400, "Makinede olan takım için makine seçin.");
                unit.put("machine", request.optString("machine")).put("toolNumber", request.optString("toolNumber"))
                        .put("installed", request.optBoolean("installed"));
                message = "Konum kaydedildi.";
                break;
            default:
                throw new Fail(400, "Bilinmeyen işlem: " + name);
        }
        basket.put("updatedAt", now());
        return new JSONObject().put("message", message);
    }

    /** Closed-basket rule, as the app reads it. */
    private static boolean closed(JSONObject basket) {
        String status = basket.optString("status");
        return status.equals("Kapandı") || status.equals("İptal edildi") || !basket.optString("archivedAt").isEmpty();
    }

    private static int indexOf(JSONArray items, JSONObject item) {
        for (int i = 0; i < items.length(); i++) if (items.opt(i) == item) return i;
        return -1;
    }

    private static JSONObject unit(JSONObject basket, String id) throws Exception {
        JSONArray lines = basket.getJSONArray("lines");
        for (int l = 0; l < lines.length(); l++) {
            JSONArray units = lines.getJSONObject(l).getJSONArray("units");
            for (int u = 0; u < units.length(); u++) if (units.getJSONObject(u).getString("id").equals(id)) return units.getJSONObject(u);
        }
        throw new Fail(404, "Birim bulunamadı.");
    }

    private JSONObject createBasket(String me, JSONObject request) throws Exception {
        if (!has(find(data.getJSONArray("people"), me, "Kişi bulunamadı.").getJSONArray("roles"), "CAM"))
            throw new Fail(403, "Sepeti yalnız CAM oluşturabilir.");
        if (request.optString("label").trim().isEmpty()) throw new Fail(400, "Sepet adını yazın.");
        JSONObject recipient = find(data.getJSONArray("people"), request.optString("recipientId"), "Alıcı bulunamadı.");
        if (!has(recipient.getJSONArray("roles"), "Operatör")) throw new Fail(400, "Alıcı Operatör olmalı.");
        String id = nextId("b");
        data.getJSONArray("baskets").put(new JSONObject().put("id", id).put("name", request.getString("label").trim())
                .put("ownerId", me).put("recipientId", recipient.getString("id")).put("machine", request.optString("machine"))
                .put("job", request.optString("job")).put("note", request.optString("text")).put("status", "Taslak")
                .put("createdAt", now()).put("updatedAt", now()).put("archivedAt", "")
                .put("lines", new JSONArray()).put("batches", new JSONArray()));
        return new JSONObject().put("id", id).put("message", "Sepet oluşturuldu.");
    }

    /** A catalog record by resourceId, an assembly made in the app, or a spec request as sent. */
    private JSONObject definition(JSONObject request) throws Exception {
        JSONObject library = data.getJSONObject("library");
        String resourceId = request.optString("resourceId");
        if (!resourceId.isEmpty()) {
            String[][] lists = {{"tools", "Takım", "tool"}, {"holders", "Tutucu", "holder"}, {"assemblies", "Montaj", "assembly"}};
            for (String[] list : lists) {
                try {
                    JSONObject record = find(library.getJSONArray(list[0]), resourceId, "");
                    return new JSONObject().put("kind", list[1]).put("name", record.getString("name")).put(list[2], record);
                } catch (Fail notHere) { /* next list */ }
            }
            throw new Fail(404, "Katalog kaydı bulunamadı.");
        }
        JSONObject definition = request.optJSONObject("definition");
        if (definition == null) throw new Fail(400, "Kalem tanımı eksik.");
        JSONObject assembly = definition.optJSONObject("assembly");
        if (assembly != null) {
            find(library.getJSONArray("tools"), assembly.optString("toolId"), "Montajın takımı bulunamadı.");
            find(library.getJSONArray("holders"), assembly.optString("holderId"), "Montajın tutucusu bulunamadı.");
            if (assembly.optString("id").isEmpty() || assembly.optString("name").isEmpty()) throw new Fail(400, "Montaj adı gerekli.");
            assemblies.put(assembly.getString("id"), assembly);
            return new JSONObject().put("kind", "Montaj").put("name", assembly.getString("name")).put("assembly", assembly);
        }
        String kind = definition.optString("kind");
        if (!(kind.equals("Takım") || kind.equals("Tutucu")) || definition.optString("name").isEmpty())
            throw new Fail(400, "Kalem türü ve adı gerekli.");
        String attachment = definition.optString("attachmentId");
        if (!attachment.isEmpty() && !files.containsKey(attachment)) throw new Fail(400, "STEP eki bulunamadı.");
        return definition;
    }

    /** Cancels what is still missing on every line, then sets the status that follows. */
    private void cancel(JSONObject basket) throws Exception {
        JSONArray lines = basket.getJSONArray("lines");
        boolean units = false;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            line.put("cancelled", line.optInt("cancelled") + line.optInt("remaining")).put("remaining", 0);
            JSONArray list = line.getJSONArray("units");
            for (int u = 0; u < list.length(); u++) units |= !list.getJSONObject(u).optString("status").equals("İptal");
        }
        if (units) settle(basket);
        else basket.put("status", "İptal edildi");
    }

    /** Status from the batches and units of a sent basket. */
    private static void settle(JSONObject basket) throws Exception {
        boolean waiting = false, received = false, complete = true;
        JSONArray batches = basket.getJSONArray("batches"), lines = basket.getJSONArray("lines");
        for (int i = 0; i < batches.length(); i++) waiting |= batches.getJSONObject(i).optString("receivedAt").isEmpty();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            complete &= line.optInt("remaining") == 0;
            JSONArray units = line.getJSONArray("units");
            for (int u = 0; u < units.length(); u++) {
                JSONObject unit = units.getJSONObject(u);
                if (unit.optString("status").equals("İptal")) continue;
                if (unit.optString("receivedAt").isEmpty()) complete = false;
                else received = true;
            }
        }
        basket.put("status", waiting ? "Teslime hazır" : complete && received ? "Teslim tamamlandı"
                : received ? "Kısmi teslim" : "Gönderildi");
    }

    private JSONObject supplied(String me, JSONObject request) throws Exception {
        JSONObject purchase = find(data.getJSONArray("purchases"), request.optString("purchaseId"), "Tedarik talebi bulunamadı.");
        if (!purchase.getString("buyerId").equals(me)) throw new Fail(403, "Bu tedarik talebi size atanmamış.");
        String status = purchase.getString("status");
        if (status.equals("İptal edildi") || status.equals("Tamamlandı")) throw new Fail(409, "Bu tedarik talebi kapalı.");
        int left = purchase.getInt("quantity") - purchase.getInt("supplied"), quantity = request.optInt("quantity");
        if (quantity < 1 || quantity > left) throw new Fail(400, "Adet 1 ile " + left + " arasında olmalı.");
        purchase.put("supplied", purchase.getInt("supplied") + quantity)
                .put("status", quantity == left ? "Tamamlandı" : "Kısmen tedarik edildi");
        if (!request.optString("text").isEmpty()) purchase.put("note", request.optString("text"));
        String item = purchase.getJSONObject("definition").optString("name");
        notify(purchase.getString("requestedBy"), item + ": " + quantity + " adet tedarik edildi.");
        return new JSONObject().put("message", "Tedarik bildirildi.");
    }

    // ---- Geometry ----

    private JSONObject geometry(String kind, String id) throws Exception {
        JSONObject library = data.getJSONObject("library");
        JSONObject result = new JSONObject().put("kind", kind).put("parts", new JSONArray()).put("dims", new JSONArray());
        switch (kind) {
            case "tool":
                tool(result, find(library.getJSONArray("tools"), id, MISSING), 0);
                return result;
            case "holder":
                holder(result, find(library.getJSONArray("holders"), id, MISSING));
                return result;
            case "assembly":
                JSONObject assembly = assemblies.containsKey(id) ? assemblies.get(id) : find(library.getJSONArray("assemblies"), id, MISSING);
                double height = holder(result, find(library.getJSONArray("holders"), assembly.optString("holderId"), MISSING));
                double z0 = height - assembly.optDouble("insertion", 0);
                double length = tool(result, find(library.getJSONArray("tools"), assembly.optString("toolId"), MISSING), z0);
                dim(result, "Taşma", "z", height, z0 + length, z0 + length - height, Double.NaN);
                return result;
            default:
                throw new Fail(404, MISSING);
        }
    }

    private static void dim(JSONObject geometry, String label, String axis, double from, double to, double value, double at) throws Exception {
        JSONObject dim = new JSONObject().put("label", label).put("axis", axis).put("from", from).put("to", to).put("value", value);
        if (!Double.isNaN(at)) dim.put("at", at);
        geometry.getJSONArray("dims").put(dim);
    }

    private static double spec(JSONObject specs, String... keys) {
        for (String key : keys) {
            try {
                double value = Double.parseDouble(specs.optString(key, "").replace(',', '.'));
                if (value > 0) return value;
            } catch (NumberFormatException ignored) { /* next key */ }
        }
        return 0;
    }

    /** A tool's half profile from shank end (z0) to tip; returns its length. */
    private static double tool(JSONObject geometry, JSONObject record, double z0) throws Exception {
        JSONObject specs = record.optJSONObject("specs") == null ? new JSONObject() : record.getJSONObject("specs");
        double diameter = spec(specs, "Çap (mm)", "Maksimum çap (mm)", "Baş çapı (mm)", "Uç çapı (mm)", "İç teğet çapı IC (mm)", "Kesici genişliği (mm)");
        double length = spec(specs, "Toplam boy (mm)", "Tutucu boyu (mm)");
        if (diameter <= 0 || length <= 0) throw new Fail(404, MISSING);
        double cut = Math.min(length, spec(specs, "Kesici boy (mm)", "Baş kalınlığı (mm)", "Delme boyu (mm)"));
        if (cut <= 0) cut = length / 3;
        double shank = spec(specs, "Sap çapı (mm)");
        if (shank <= 0) shank = diameter;
        JSONArray stages = record.optJSONArray("shaftStages") == null ? new JSONArray() : record.getJSONArray("shaftStages");
        if (stages.length() == 0 && spec(specs, "Boyun boyu (mm)") > 0)
            stages.put(new JSONObject().put("topDiameter", spec(specs, "Boyun çapı (mm)")).put("bottomDiameter", spec(specs, "Boyun çapı (mm)"))
                    .put("height", spec(specs, "Boyun boyu (mm)")));
        double neck = 0;
        for (int i = 0; i < stages.length(); i++) neck += stages.getJSONObject(i).optDouble("height", 0);
        double z = Math.max(0, length - cut - neck), radius = shank / 2;
        JSONArray profile = new JSONArray().put(point(0, radius)).put(point(z, radius));
        for (int i = 0; i < stages.length() && z < length - cut; i++) {
            JSONObject stage = stages.getJSONObject(i);
            double height = Math.min(stage.optDouble("height", 0), length - cut - z);
            profile.put(point(z, stage.optDouble("topDiameter", shank) / 2));
            z += height;
            radius = stage.optDouble("bottomDiameter", shank) / 2;
            profile.put(point(z, radius));
        }
        double start = length - cut, half = diameter / 2;
        profile.put(point(start, radius)).put(point(start, half));
        String type = record.optString("type");
        double corner = Math.min(half, spec(specs, "Küre radyüsü (mm)", "Köşe radyüsü (mm)", "Uç radyüsü (mm)"));
        if (type.equals("Küre freze") && corner <= 0) corner = half;
        double angle = spec(specs, "Uç açısı (°)");
        if ((type.equals("Matkap") || type.equals("Punta matkabı")) && angle > 0 && angle < 180) {
            profile.put(point(length - Math.min(cut, half / Math.tan(Math.toRadians(angle / 2))), half));
        } else if (corner > 0) {
            for (int step = 0; step <= 6; step++) {
                double theta = Math.toRadians(15 * step);
                profile.put(point(length - corner + corner * Math.sin(theta), half - corner + corner * Math.cos(theta)));
            }
        } else {
            profile.put(point(length, half));
        }
        profile.put(point(length, 0));
        int flutes = (int) spec(specs, "Diş sayısı", "Ağız sayısı");
        geometry.getJSONArray("parts").put(new JSONObject().put("role", "tool").put("z0", z0).put("profile", profile)
                .put("cut", cut).put("flutes", flutes).put("helix", flutes > 0 ? Math.max(spec(specs, "Helis açısı (°)"), 30) : 0)
                .put("fluteDepth", flutes > 0 ? diameter * 0.1 : 0));
        dim(geometry, "Toplam boy", "z", z0, z0 + length, length, Double.NaN);
        dim(geometry, "Lc", "z", z0 + start, z0 + length, cut, Double.NaN);
        dim(geometry, "Çap", "d", 0, 0, diameter, z0 + length - cut / 2);
        if (Math.abs(shank - diameter) > 1e-6) dim(geometry, "Sap Ø", "d", 0, 0, shank, z0 + start / 4);
        return length;
    }

    /** A holder's stages from the spindle face down; returns its height. */
    private static double holder(JSONObject geometry, JSONObject record) throws Exception {
        JSONArray stages = record.optJSONArray("stages");
        if (stages == null || stages.length() == 0) throw new Fail(404, MISSING);
        JSONArray profile = new JSONArray();
        double z = 0;
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i);
            profile.put(point(z, stage.optDouble("topDiameter", 0) / 2));
            z += stage.optDouble("height", 0);
            profile.put(point(z, stage.optDouble("bottomDiameter", 0) / 2));
        }
        geometry.getJSONArray("parts").put(new JSONObject().put("role", "holder").put("z0", 0).put("profile", profile));
        dim(geometry, "Tutucu boyu", "z", 0, z, z, Double.NaN);
        JSONObject first = stages.getJSONObject(0);
        dim(geometry, "Flanş Ø", "d", 0, 0, first.optDouble("topDiameter", 0), first.optDouble("height", 0) / 2);
        return z;
    }

    private static JSONArray point(double z, double r) throws Exception { return new JSONArray().put(z).put(r); }
}
