/*
 * Builds the history screen for the current role inside MainActivity's content layout: a search
 * box for every role except Takımhane, closed purchase records for Satın Alma, filtered basket
 * cards and returned resources, then an empty-state card when nothing was drawn, and finally a
 * refresh button. Each view is appended to a.content() as it is built, so the order of calls in
 * render is the order on screen. Two static fields outlive each rebuild: query, the search text
 * read by matches and basketMatches, and OPEN, the set of expanded card keys that accordion reads
 * and updates. definitionSheet opens a Sheet of technical data, turning nested JSON into
 * label/value rows through fields, text, stage and num.
 */
package com.talnora.operator;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryScreen {
    /**
     * Keys of the accordion cards that are currently expanded, such as "b:" plus a basket id or
     * "p:" plus a purchase id. Being static, the set outlives each a.render() rebuild, so expanded
     * cards reopen after a search or refresh.
     */
    private static final Set<String> OPEN =
            new HashSet<>();
    /**
     * Prints up to three fraction digits with Turkish separators and drops trailing zeros, so 2.5
     * becomes "2,5" and 12.0 becomes "12". Both text and num use it.
     */
    private static final DecimalFormat NUMBER =
            new DecimalFormat(
                    "0.###",
                    DecimalFormatSymbols.getInstance(
                            new Locale("tr", "TR")));

    /**
     * Keys that fields never shows. The set is checked against the key after lower() has
     * lowercased its first letter, so "ToolId" is hidden just as "toolId" is. Keys of nested
     * objects are not checked against it.
     */
    private static final Set<String> HIDDEN = new HashSet<>();

    static {
        String[] hidden = {
                "id","toolId","holderId","stepAsset",
                "meshAsset","modelStepAsset",
                "modelMeshAsset","custodianUserId",
                "sourceFaces","zStart","axis",
                "flip","barcode"
        };
        Collections.addAll(HIDDEN, hidden);
    }

    /**
     * Turkish display labels keyed by camelCase JSON field names. label(key) falls back to the raw
     * key when no entry exists, so a new field still shows up under its own name.
     */
    private static final Map<String,String> LABELS
            = new HashMap<>();

    static {
        String[][] labels = {
                {"serial","Seri no"},
                {"name","Ad"},
                {"type","Tür"},
                {"variant","Varyant"},
                {"insertShape","Uç şekli"},
                {"brand","Marka"},
                {"code","Üretici kodu"},
                {"manufacturerSerial","Üretici seri no"},
                {"material","Malzeme"},
                {"coating","Kaplama"},
                {"notes","Notlar"},
                {"status","Durum"},
                {"slot","Göz"},
                {"person","Kişi"},
                {"target","Hedef"},
                {"sharpenings","Bileme sayısı"},
                {"machineToolNumber","T no"},
                {"installedOnMachine","Makinede"},
                {"lastMovedAt","Son hareket"},
                {"lastReturnedAt","Son dönüş"},
                {"lastReturnReason","Son dönüş nedeni"},
                {"lastReturnedBy","Son dönüşü yapan"},
                {"turningType","Kater türü"},
                {"mode","Oluşturma"},
                {"connection","Bağlantı"},
                {"clampingDiameter","Bağlama çapı (mm)"},
                {"sourceName","STEP dosyası"},
                {"createdAt","Oluşturuldu"},
                {"updatedAt","Güncellendi"},
                {"insertion","Daldırma boyu (mm)"},
                {"x","X (mm)"},
                {"y","Y (mm)"},
                {"z","Z (mm)"},
                {"rotation","Dönüş (°)"},
                {"workMaterials","İşlenen malzemeler"},
                {"shape","Şekil"},
                {"bottomDiameter","Alt Ø (mm)"},
                {"topDiameter","Üst Ø (mm)"},
                {"height","Yükseklik (mm)"},
                {"history","Hareket geçmişi"},
                {"lastReturnedResource","Son dönen kaynak"}
        };
        // Each pair is field key then label; a repeated key would keep the last label given.
        for (String[] item : labels) {
            LABELS.put(item[0], item[1]);
        }
    }


    /**
     * The active search text, stored trimmed when submitted; an empty string means no filtering.
     * It is static and package-visible, so the filter persists across renders and matches applies
     * it to any caller.
     */
    static String query = "";

    /**
     * Static helpers only; the class is never instantiated.
     */
    private HistoryScreen() {}

    /**
     * Draws the whole screen in order: heading, optional search box, then purchases, baskets and
     * returned resources, each counted into visible. The role string picks the subtitle, which
     * records are relevant, where section headings go and whether the search box or tile row
     * appears.
     */
    static void render(MainActivity a) {
        LinearLayout root = a.content();
        String role = a.role;
        root.addView(Ui.heading(a, "Geçmiş",
                subtitle(role)));

        // mine is the signed-in user's id. relevant and purchases compare it against recipientId,
        // ownerId or buyerId to keep only this user's records.
        JSONObject me =
                Api.o(a.state, "me");
        String mine =
                Api.s(me, "id");

        if (!role.equals("Takımhane")) {
            root.addView(searchBox(a),
                    Ui.below(a, Ui.S3));
        }

        // Counts every card drawn across purchases, baskets and returned resources. Zero selects
        // the empty-state card at the end.
        int visible = 0;

        if (role.equals("Satın Alma")) {
            visible += purchases(a, mine);
        }


        // Ensures the "Kapanan sepetler" heading is added once and only for Satın Alma, just
        // before the first basket that passes the filters. Other roles get their baskets with no
        // heading.
        boolean baskets = false;
        JSONArray list = a.baskets(true);
        // A basket is skipped when its entry is not an object, when relevant rejects it for this
        // role and user, or when it fails the search.
        for (int i = 0; i < list.length(); i++) {
            JSONObject b =
                    list.optJSONObject(i);
            if (b == null
                    || !relevant(a, role,
                    mine, b)
                    || !basketMatches(a, b)) {
                continue;
            }
            if (role.equals("Satın Alma")
                    && !baskets) {
                baskets = true;
                section(a,
                        "Kapanan sepetler");
            }
            basketCard(a, b);
            visible++;
        }

        // Takımhane gets a tile row after its basket cards, showing how many baskets were drawn
        // next to the unread tile. For this role visible holds only the basket count, because
        // purchases and returned resources are not drawn.
        if (role.equals("Takımhane")) {
            root.addView(Ui.tiles(a,
                    Ui.tile(a,
                            R.drawable.ic_history,
                            visible,
                            "Kapanan sepet",
                            Ui.CHROME,
                            Ui.HEADER_FILL,
                            null),
                    a.unreadTile()), 1,
                    Ui.below(a, Ui.S4));
        }

        if (!role.equals("Takımhane")) {
            // Placeholder marking where the section title goes if any returned resources follow
            LinearLayout header =
                    new LinearLayout(a);
            root.addView(header);
            // The filter hands each returned item to relevant, so the same role and user rules
            // that pick baskets also pick returned resources. The return value is taken as the
            // number of cards drawn.
            int returned =
                    Screens.returnedResources(a,
                            item -> relevant(a,
                                    role, mine,
                                    item));
            // The heading is inserted at the placeholder's index, which lands it above the
            // resources appended after the placeholder. The placeholder is then removed in every
            // case, so no empty view is left behind when nothing was returned.
            if (returned > 0) {
                root.addView(sectionView(a,
                                "Takımhaneye dönen takımlar"),
                        root.indexOfChild(header));
            }
            root.removeView(header);
            visible += returned;
        }

        // The empty message depends on whether a search is active, so the user can tell "no
        // history" apart from "no matches".
        if (visible == 0) {
            Screens.emptyCard(a,
                    query.isEmpty()
                            ? "Geçmiş kayıt yok."
                            : "Aramayla eşleşen kayıt yok.",
                    R.drawable.ic_history);
        }
        Screens.refreshButton(a);
    }


    /**
     * The field starts with the current query. Submitting through the keyboard's search action
     * stores the trimmed text and rebuilds the screen, so a whitespace-only entry clears the
     * filter. The clear button is only added while a query is set.
     */
    private static LinearLayout searchBox(
            MainActivity a) {
        LinearLayout row =
                Ui.horizontal(a);
        row.setGravity(
                Gravity.CENTER_VERTICAL);

        EditText field = Ui.input(a,
                "Seri, sepet, kişi veya sonuç ara…",
                query, false);
        Ui.leading(field,
                R.drawable.ic_search);
        field.setImeOptions(
                EditorInfo
                        .IME_ACTION_SEARCH);
        field.setOnEditorActionListener(
                (v, actionId, event) -> {
                    // A full re-render is needed because filtering happens while the views are
                    // built; views that already exist are never hidden or shown again.
                    query = field.getText()
                            .toString().trim();
                    a.render();
                    return true;
                });
        row.addView(field, Ui.weight());

        if (!query.isEmpty()) {
            ImageView clear =
                    Ui.iconButton(a,
                            R.drawable.ic_close,
                            Ui.INK_SOFT,
                            "Aramayı temizle",
                            v -> {
                                query = "";
                                a.render();
                            });
            // The clear icon gets a square slot of CONTROL size and a small left gap from the
            // field.
            LinearLayout.LayoutParams p =
                    new LinearLayout
                            .LayoutParams(
                            a.dp(Ui.CONTROL), a.dp(Ui.CONTROL));
            p.leftMargin = a.dp(Ui.S1);
            row.addView(clear, p);
        }
        return row;
    }


    /**
     * Case-insensitive substring test that lowercases both sides with the Turkish locale, so
     * "IŞIK" matches the query "ışık" and "İ" folds to "i". An empty query matches everything.
     * Otherwise value must be non-null, because toLowerCase is called on it.
     */
    static boolean matches(String value) {
        return query.isEmpty()
                || value.toLowerCase(Ui.TR)
                .contains(query
                        .toLowerCase(Ui.TR));
    }

    /**
     * Returns early on an empty query so no text is built. Otherwise it joins, with single spaces,
     * the basket name, job, machine, status, owner and recipient names, each line's definition
     * name and every serial of every unit, then runs matches on the whole string. A query can
     * therefore also match across a field boundary, such as "M1 Açık" when the machine is "M1" and
     * the status starts with "Açık".
     */
    private static boolean basketMatches(
            MainActivity a, JSONObject b) {
        if (query.isEmpty()) {
            return true;
        }
        StringBuilder text =
                new StringBuilder();
        text.append(Api.s(b, "name"))
                .append(' ')
                .append(Api.s(b, "job"))
                .append(' ')
                .append(Api.s(b, "machine"))
                .append(' ')
                .append(Api.s(b, "status"))
                .append(' ')
                .append(a.person(Api.s(b,
                        "ownerId")))
                .append(' ')
                .append(a.person(Api.s(b,
                        "recipientId")));
        JSONArray lines = Api.a(b, "lines");
        for (int l = 0;
             l < lines.length(); l++) {
            JSONObject line =
                    lines.optJSONObject(l);
            text.append(' ')
                    .append(Api.s(Api.o(
                            line, "definition"),
                            "name"));
            JSONArray units = Api.a(line,
                    "units");
            for (int u = 0;
                 u < units.length(); u++) {
                JSONObject serials =
                        Api.o(units
                                        .optJSONObject(u),
                                "serials");
                // serials maps resource ids to serial strings. Only the values are added to the
                // search text, not the ids.
                Iterator<String> keys =
                        serials.keys();
                while (keys.hasNext()) {
                    text.append(' ').append(
                            serials.optString(
                                    keys.next()));
                }
            }
        }
        return matches(text.toString());
    }

    private static String subtitle(
            String role) {
        // Any role not listed, including CAM, gets the text about baskets the user created.
        switch (role) {
            case "Operatör":
                return "Size teslim edilmiş, kapanan sepetler ve dönen takımlar";
            case "Satın Alma":
                return "Tamamlanan tedarik işlemleri ve ilgili sepetler";
            case "Takımhane":
                return "Kapanan bütün sepetler";
            default:
                return "Oluşturduğunuz, kapanan sepetler";
        }
    }

    /**
     * Decides whether a record belongs on this user's screen. Operatör needs recipientId to equal
     * the user, CAM needs ownerId to equal the user, and Satın Alma needs some purchase whose
     * basketId equals the record's id and whose buyerId is the user. Takımhane and any unknown
     * role accept every record.
     */
    private static boolean relevant(
            MainActivity a, String role,
            String mine, JSONObject b) {
        switch (role) {
            case "Operatör":
                return mine.equals(Api.s(b,
                        "recipientId"));
            case "CAM":
                return mine.equals(Api.s(b,
                        "ownerId"));
            case "Satın Alma":
                // For Satın Alma every purchase is scanned for each basket, so the cost grows with
                // baskets times purchases.
                JSONArray purchases =
                        Api.a(a.state,
                                "purchases");
                String id = Api.s(b, "id");
                for (int i = 0;
                     i < purchases.length();
                     i++) {
                    JSONObject p =
                            purchases.optJSONObject(i);
                    if (p != null
                            && id.equals(
                            Api.s(p,
                                    "basketId"))
                            && mine.equals(
                            Api.s(p,
                                    "buyerId"))) {
                        return true;
                    }
                }
                return false;
            case "Takımhane":
            default:
                return true;
        }
    }

    /**
     * Appends the heading at the current end of the content, so it has to be called just before
     * the first card it introduces.
     */
    private static void section(
            MainActivity a, String text) {
        a.content().addView(
                sectionView(a, text));
    }

    /**
     * Returns the heading without attaching it, so render can insert it at a chosen index instead
     * of appending it.
     */
    private static TextView sectionView(
            MainActivity a, String text) {
        TextView t = Ui.caption(a, text);
        t.setPadding(0, a.dp(Ui.S3), 0, a.dp(Ui.S2));
        return t;
    }


    /**
     * Builds a card with a clickable header and a collapsible body. The header holds the title in
     * up to two lines, an optional subtitle, an optional status pill and a chevron. The body's
     * starting visibility comes from OPEN using key, and each click flips it and records the new
     * state under the same key. Empty subtitle or status strings leave those views out, but both
     * must be non-null.
     */
    private static LinearLayout accordion(
            MainActivity a, String key,
            String title, String subtitle,
            String status, LinearLayout body) {
        LinearLayout card = Ui.card(a);

        LinearLayout header =
                Ui.horizontal(a);
        header.setMinimumHeight(a.dp(Ui.CONTROL));
        LinearLayout text = Ui.vertical(a);
        TextView name = Ui.strong(a, title);
        name.setMaxLines(2);
        name.setEllipsize(
                TextUtils.TruncateAt.END);
        text.addView(name);
        if (!subtitle.isEmpty()) {
            TextView small =
                    Ui.small(a, subtitle);
            small.setMaxLines(2);
            small.setEllipsize(
                    TextUtils.TruncateAt.END);
            text.addView(small);
        }
        if (!status.isEmpty()) {
            LinearLayout.LayoutParams p =
                    Ui.wrap();
            p.topMargin = a.dp(Ui.S1);
            text.addView(Ui.pill(a, status),
                    p);
        }
        header.addView(text, Ui.weight());

        TextView chevron = Ui.text(a, "",
                Ui.TITLE, Ui.INK_SOFT, false);
        chevron.setGravity(Gravity.CENTER);
        header.addView(chevron,
                new LinearLayout.LayoutParams(
                        a.dp(Ui.CONTROL), a.dp(Ui.CONTROL)));

        // The expanded state is restored from OPEN, so a card the user opened stays open after the
        // screen is rebuilt.
        body.setVisibility(
                OPEN.contains(key)
                        ? View.VISIBLE
                        : View.GONE);
        // sync reads the body's actual visibility rather than OPEN. It updates the chevron and
        // appends "açık" or "kapalı" to the header's content description so screen readers
        // announce the state.
        Runnable sync = () -> {
            boolean open =
                    body.getVisibility()
                            == View.VISIBLE;
            Ui.chevron(chevron, open);
            header.setContentDescription(
                    title + (open
                            ? ", açık"
                            : ", kapalı"));
        };
        header.setClickable(true);
        header.setBackground(
                Ui.pressable(a));
        // The body is toggled first and OPEN updated to match, then sync refreshes the chevron and
        // description. It also runs once right after setup to show the initial state.
        header.setOnClickListener(v -> {
            boolean open =
                    body.getVisibility()
                            != View.VISIBLE;
            body.setVisibility(open
                    ? View.VISIBLE
                    : View.GONE);
            if (open) OPEN.add(key);
            else OPEN.remove(key);
            sync.run();
        });
        sync.run();

        card.addView(header);
        card.addView(body);
        return card;
    }

    /**
     * Builds one basket card. The summary date prefers archivedAt and falls back to updatedAt, so
     * a closed basket shows its closing time. label returns an empty string for a blank job, so no
     * bare "İş emri" prefix is passed to join. The body lists the people and dates, the delivery
     * batches and one block per line.
     */
    private static void basketCard(
            MainActivity a, JSONObject b) {
        LinearLayout body =
                Ui.vertical(a);
        body.setPadding(
                0, a.dp(Ui.S2), 0, 0);
        String changed =
                Api.s(b, "archivedAt")
                        .isEmpty()
                        ? Api.s(b, "updatedAt")
                        : Api.s(b, "archivedAt");
        String summary = Screens.join(
                label("İş emri",
                        Api.s(b, "job")),
                Api.s(b, "machine"),
                Ui.date(changed));

        body.addView(Ui.pair(a,
                "İsteyen (CAM)",
                a.person(Api.s(b,"ownerId"))));
        body.addView(Ui.pair(a,
                "Teslim alan",
                a.person(Api.s(b,"recipientId"))));
        Screens.pairIf(a,body,"Makine",
                Api.s(b,"machine"));
        Screens.pairIf(a,body,"İş emri",
                Api.s(b,"job"));
        Screens.pairIf(a,body,
                "Oluşturuldu",
                Ui.date(Api.s(b,"createdAt")));
        Screens.pairIf(a,body,
                "Son değişiklik",
                Ui.date(Api.s(b,"updatedAt")));
        Screens.pairIf(a,body,
                "Döngü kapanışı",
                Ui.date(Api.s(b,"archivedAt")));
        Screens.pairIf(a,body,"Açıklama",
                Api.s(b,"note"));
        // The place-reporting button appears only for operators, only while the basket has no
        // archivedAt, and only when PlaceSheet.received(b) returns non-empty text.
        if (a.role.equals("Operatör")
                && Api.s(b, "archivedAt")
                .isEmpty()
                && !PlaceSheet
                .received(b)
                .isEmpty()) {
            body.addView(a.button(
                            "Makine / T no bildir",
                            Ui.Kind.PRIMARY,
                            R.drawable.ic_location,
                            () -> PlaceSheet
                                    .fromHistory(a,b)),
                    Ui.buttonParams(a));
        }
        // Batches are numbered from 1 in array order. A batch with no receivedAt shows an em dash
        // instead of a date.
        JSONArray batches =
                Api.a(b, "batches");
        for (int i = 0;
             i < batches.length(); i++) {
            JSONObject bt =
                    batches.optJSONObject(i);
            String received =
                    Api.s(bt,
                            "receivedAt");
            body.addView(Ui.pair(a,
                    "Teslim partisi "
                            + (i + 1),
                    "Hazır "
                            + Ui.date(
                            Api.s(bt,
                                    "readyAt"))
                            + " \u2022 alındı "
                            + (received
                            .isEmpty()
                            ? "\u2014"
                            : Ui.date(
                            received))));
        }

        JSONArray lines = Api.a(b, "lines");
        for (int i = 0;
             i < lines.length(); i++) {
            lineBlock(a, body, b,
                    lines.optJSONObject(i));
        }

        // The "b:" prefix keeps basket keys apart from purchase keys ("p:") in the shared OPEN
        // set, so a basket and a purchase with the same id expand separately.
        a.card(accordion(a,
                "b:" + Api.s(b, "id"),
                Api.s(b, "name"), summary,
                Api.s(b, "status"), body));
    }

    /**
     * Trims the value and puts the key in front of it, so ("İş emri", " 42 ") gives "İş emri 42".
     * A null or blank value gives "".
     */
    private static String label(String key,
                                String value) {
        return value == null
                || value.trim().isEmpty()
                ? ""
                : key + " " + value.trim();
    }

    /**
     * Adds one basket line: a divider, an item row summarising the line, an optional note, a
     * technical-data button, an inset box for each alternative offer and a block for each unit. A
     * null line is skipped entirely, divider included.
     */
    private static void lineBlock(
            MainActivity a,
            LinearLayout body, JSONObject b,
            JSONObject line) {
        if (line == null) return;
        body.addView(Ui.divider(a, Ui.S3));

        JSONObject definition =
                Api.o(line, "definition");
        String name = Api.s(definition, "name");
        String[] view =
                Screens.definitionView(definition);
        JSONArray units =
                Api.a(line, "units");
        // Counts units that have a receivedAt value. For example, a line with quantity 3 and two
        // received units reads "İstenen 3" and "Teslim alınan 2". The cancelled part is added only
        // when the cancelled count is above zero.
        int received = 0;
        for (int i = 0;
             i < units.length(); i++) {
            if (!Api.s(units
                            .optJSONObject(i),
                    "receivedAt").isEmpty()) {
                received++;
            }
        }
        // Tapping the row and tapping the button below both open the same definitionSheet, with
        // the basket name as the source shown in its subtitle.
        LinearLayout row = Screens.itemRow(a,
                view[0], view[1],
                name.isEmpty()
                        ? "Kalem" : name,
                Screens.join(Api.s(definition,
                                "kind"),
                        "İstenen "
                                + Api.n(line,
                                "quantity"),
                        "Teslim alınan "
                                + received,
                        Api.n(line,
                                "cancelled") > 0
                                ? "İptal "
                                + Api.n(line,
                                "cancelled")
                                : ""),
                56,
                () -> definitionSheet(a,
                        definition, Api.s(b,
                                "name")));
        body.addView(row);
        Screens.pairIf(a, body,
                "Kalem notu",
                Api.s(line, "note"));
        body.addView(a.button(
                        "Teknik bilgiler \u2022 2B/3B",
                        Ui.Kind.SECONDARY,
                        R.drawable.ic_cube,
                        () -> definitionSheet(a,
                                definition,
                                Api.s(b,
                                        "name"))),
                Ui.buttonParams(a));

        // Each offer gets its own inset box with a status pill, a summary of name, quantity, date
        // and note, and a button that opens the offer's definition with "Alternatif" as the
        // source.
        JSONArray offers =
                Api.a(line, "offers");
        for (int i = 0;
             i < offers.length(); i++) {
            JSONObject offer =
                    offers.optJSONObject(i);
            JSONObject offered =
                    Api.o(offer,
                            "definition");
            LinearLayout box =
                    Ui.vertical(a);
            box.setBackground(Ui.inset(a,
                    Ui.SURFACE_ALT));
            box.setPadding(
                    a.dp(Ui.S3), a.dp(Ui.S2),
                    a.dp(Ui.S3), a.dp(Ui.S1));
            LinearLayout top =
                    Ui.horizontal(a);
            top.addView(Ui.caption(a,
                    "Alternatif"),
                    Ui.weight());
            top.addView(Ui.pill(a,
                    Api.s(offer,
                            "status")));
            box.addView(top);
            box.addView(Ui.small(a,
                    Screens.join(
                            Api.s(offered,
                                    "name"),
                            Api.n(offer,
                                    "quantity")
                                    + " adet",
                            Ui.date(Api.s(offer,
                                    "createdAt")),
                            Api.s(offer,
                                    "note"))));
            box.addView(a.button(
                            "Teknik bilgiler \u2022 2B/3B",
                            Ui.Kind.SECONDARY,
                            R.drawable.ic_cube,
                            () -> definitionSheet(a,
                                    offered,
                                    "Alternatif")),
                    Ui.buttonParams(a));
            LinearLayout.LayoutParams bp =
                    Ui.below(a, Ui.S2);
            bp.topMargin = a.dp(Ui.S2);
            body.addView(box, bp);
        }

        for (int i = 0;
             i < units.length(); i++) {
            unitBlock(a, body,
                    units.optJSONObject(i));
        }
    }

    /**
     * Draws one inset box per resource id listed in the unit's resources. Every detail is looked
     * up in the unit's maps (serials, resourceNames, returnedResources, returnReasons,
     * returnLocations, returnPeople, closedHistories) using that resource id as the key. A null
     * unit, or a unit with no resources, draws nothing.
     */
    private static void unitBlock(
            MainActivity a,
            LinearLayout body,
            JSONObject unit) {
        if (unit == null) return;
        JSONArray resources =
                Api.a(unit, "resources");
        for (int i = 0;
             i < resources.length(); i++) {
            String resource =
                    resources.optString(i);
            String serial =
                    Api.o(unit, "serials")
                            .optString(resource);
            String resourceName =
                    Api.o(unit,
                            "resourceNames")
                            .optString(resource);
            String label = Screens.join(serial,
                    resourceName);
            // When the joined serial and name come out empty, the label comes from
            // a.resourceLabel, given a one-element array holding the resource id.
            if (label.isEmpty()) {
                label = a.resourceLabel(
                        new JSONArray()
                                .put(resource));
            }
            // label may be reassigned above, so it is not effectively final and cannot be captured
            // by the lambda; the final copy title is captured instead.
            String title = label;
            String kind = a.catalog()
                    .resourceView(resource);
            String returned =
                    Api.o(unit,
                            "returnedResources")
                            .optString(resource);

            LinearLayout box =
                    Ui.vertical(a);
            box.setBackground(Ui.inset(a,
                    Ui.SURFACE_ALT));
            box.setPadding(
                    a.dp(Ui.S3), a.dp(Ui.S1),
                    a.dp(Ui.S3), a.dp(Ui.S2));
            LinearLayout row =
                    Screens.itemRow(a,
                            kind, resource,
                            title,
                            Screens.join(
                                    Api.s(unit,
                                            "status"),
                                    Api.s(unit,
                                            "machine"),
                                    Api.s(unit,
                                            "toolNumber")),
                            48,
                            () -> a.openViewer(
                                    kind,
                                    resource, title,
                                    Api.s(unit,
                                            "status")));
            box.addView(row);
            Screens.pairIf(a,box,
                    "Hazırlandı",
                    Ui.date(Api.s(unit,
                            "preparedAt")));
            Screens.pairIf(a,box,
                    "Teslim alındı",
                    Ui.date(Api.s(unit,
                            "receivedAt")));
            Screens.pairIf(a,box,"Dönüş",
                    Ui.date(returned));
            Screens.pairIf(a,box,
                    "Dönüş nedeni",
                    Api.o(unit,
                            "returnReasons")
                            .optString(resource));
            Screens.pairIf(a,box,
                    "Dönüş yeri",
                    Api.o(unit,
                            "returnLocations")
                            .optString(resource));
            Screens.pairIf(a,box,
                    "Teslim eden",
                    Api.o(unit,
                            "returnPeople")
                            .optString(resource));
            // Text from closedHistories for this resource is shown as a faint line, and only when
            // it is non-empty.
            String hist =
                    Api.o(unit,
                            "closedHistories")
                            .optString(resource);
            if (!hist.isEmpty()) {
                TextView t = Ui.faint(a,hist);
                box.addView(t);
            }

            LinearLayout.LayoutParams p =
                    Ui.below(a, Ui.S2);
            p.topMargin = a.dp(Ui.S2);
            body.addView(box, p);
        }
    }


    /**
     * Draws one accordion card per purchase whose buyerId is the current user and whose definition
     * name, status, buyer, requester or note matches the search. It returns the number drawn so
     * render can add it to visible.
     */
    private static int purchases(
            MainActivity a, String mine) {
        JSONArray list =
                a.purchases(true);
        int count = 0;
        for (int i = 0;
             i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p == null
                    || !mine.equals(Api.s(p,
                    "buyerId"))) {
                continue;
            }
            String name =
                    Api.s(Api.o(p, "definition"),
                            "name");
            if (!matches(Screens.join(name,
                    Api.s(p, "status"),
                    a.person(Api.s(p,
                            "buyerId")),
                    a.person(Api.s(p,
                            "requestedBy")),
                    Api.s(p, "note")))) {
                continue;
            }
            // The heading is added just before the first matching purchase, so no heading appears
            // when nothing matches.
            if (count == 0) {
                section(a,
                        "Tamamlanan tedarik işlemleri");
            }
            count++;
            JSONObject definition =
                    Api.o(p, "definition");
            LinearLayout body =
                    Ui.vertical(a);
            body.setPadding(
                    0, a.dp(Ui.S2), 0, 0);
            String[] view =
                    Screens.definitionView(
                            definition);
            body.addView(Screens.itemRow(a,
                    view[0], view[1],
                    Api.s(definition, "name"),
                    Api.s(definition, "kind"),
                    56,
                    () -> definitionSheet(a,
                            definition,
                            "Tedarik")));
            body.addView(Ui.pair(a, "İstenen",
                    String.valueOf(Api.n(p,
                            "quantity"))));
            body.addView(Ui.pair(a,
                    "Tedarik edilen",
                    String.valueOf(Api.n(p,
                            "supplied"))));
            body.addView(Ui.pair(a,
                    "Stoğa alınan",
                    String.valueOf(Api.n(p,
                            "stocked"))));
            Screens.pairIf(a,body,
                    "İsteyen",
                    a.person(Api.s(p,
                            "requestedBy")));
            Screens.pairIf(a,body,"Talep",
                    Ui.date(Api.s(p,
                            "createdAt")));
            Screens.pairIf(a,body,"Not",
                    Api.s(p,"note"));
            body.addView(a.button(
                            "Teknik bilgiler \u2022 2B/3B",
                            Ui.Kind.SECONDARY,
                            R.drawable.ic_cube,
                            () -> definitionSheet(a,
                                    definition,
                                    "Tedarik")),
                    Ui.buttonParams(a));
            String summary = Screens.join(
                    "İstenen "
                            + Api.n(p,
                            "quantity"),
                    "Stoğa alınan "
                            + Api.n(p,
                            "stocked"),
                    Ui.date(Api.s(p,
                            "createdAt")));
            // The "p:" prefix keeps purchase keys apart from basket keys in OPEN.
            a.card(accordion(a,
                    "p:" + Api.s(p, "id"),
                    Api.s(definition, "name"),
                    summary, Api.s(p, "status"),
                    body));
        }
        return count;
    }


    /**
     * Opens a sheet titled with the definition name, or "Kalem" when the name is empty, with the
     * kind and source as its subtitle. A 3D viewer is added only when both parts from
     * definitionView are non-empty. Next come a core card and one card per non-empty assembly,
     * tool or holder segment. show() is called last, after every card has been added.
     */
    static void definitionSheet(
            MainActivity a,
            JSONObject definition,
            String source) {
        String name =
                Api.s(definition, "name");
        Sheet sheet = new Sheet(a,
                name.isEmpty() ? "Kalem" : name,
                Screens.join(
                        Api.s(definition, "kind"),
                        source));
        String[] view =
                Screens.definitionView(
                        definition);
        if (!view[0].isEmpty()
                && !view[1].isEmpty()) {
            sheet.add(Sheet.viewer(a,
                    a.geometry(),
                    view[0], view[1]));
        }
        LinearLayout core = Ui.card(a);
        core.addView(Ui.caption(a,"Kalem"));
        Screens.pairIf(a,core,"Tür",
                Api.s(definition, "kind"));
        Screens.pairIf(a,core,"Ad", name);
        if (Api.b(definition, "custom")) {
            core.addView(Ui.pair(a,
                    "Özel kalem", "Evet"));
        }
        Screens.pairIf(a,core,"Ek dosya",
                Api.s(definition, "attachmentId"));
        sheet.add(core);

        String[][] segments = {
                {"assembly","Montaj"},
                {"tool","Takım"},
                {"holder","Tutucu"}
        };
        int shown = 0;
        for (String[] s : segments) {
            JSONObject data =
                    Api.o(definition, s[0]);
            // A segment with no keys is skipped and not counted. shown stays zero when all three
            // are empty, which adds the "no extra technical data" card instead.
            if (data.length() == 0) continue;
            shown++;
            LinearLayout card =
                    Ui.card(a);
            card.addView(Ui.caption(a, s[1]));
            fields(a, card, data);
            sheet.add(card);
        }
        if (shown == 0) {
            LinearLayout empty =
                    Ui.card(a);
            empty.addView(Ui.empty(a,
                    "Bu kalem için ek teknik veri yok.",
                    R.drawable.ic_info));
            sheet.add(empty);
        }
        sheet.show();
    }


    /**
     * Renders a JSON object as label/value rows in two passes. Scalar fields come first, in key
     * iteration order, skipping hidden or null keys. Object and array fields are collected and
     * drawn after all scalar rows, so nested data always follows the plain fields.
     */
    private static void fields(
            MainActivity a,
            LinearLayout body,
            JSONObject data) {
        ArrayList<String> complex =
                new ArrayList<>();
        Iterator<String> raw =
                data.keys();
        while (raw.hasNext()) {
            String key = raw.next();
            String camel =
                    lower(key);
            if (HIDDEN.contains(camel)
                    || data.isNull(key)) {
                continue;
            }
            Object value =
                    data.opt(key);
            // Composite values are deferred so they appear below every scalar row rather than
            // among them.
            if (value instanceof JSONObject
                    || value instanceof JSONArray) {
                complex.add(key);
                continue;
            }
            String text =
                    text(camel, value);
            if (!text.isEmpty()) {
                body.addView(Ui.pair(a,
                        label(camel),
                        text));
            }
        }
        for (String key : complex) {
            String camel = lower(key);
            Object value = data.opt(key);
            // A nested object is flattened one level. Its child keys are used directly as labels,
            // with no LABELS lookup or HIDDEN check, and only "Diş sayısı" is renamed to "Ağız
            // sayısı".
            if (value instanceof JSONObject) {
                JSONObject nested =
                        (JSONObject) value;
                Iterator<String> children =
                        nested.keys();
                while (children.hasNext()) {
                    String child =
                            children.next();
                    String text =
                            nested.isNull(child)
                                    ? ""
                                    : text(child,
                                    nested.opt(child));
                    if (!text.isEmpty()) {
                        String display =
                                child.equals("Diş sayısı")
                                        ? "Ağız sayısı"
                                        : child;
                        body.addView(Ui.pair(a,
                                display, text));
                    }
                }
                continue;
            }
            JSONArray array = (JSONArray) value;
            if (array.length() == 0) continue;
            // Only the first element decides whether the array is a list of stages. Each element
            // is then shown as a numbered "kademe" row, and stage returns "" for any element that
            // is not an object.
            if (array.optJSONObject(0) != null) {
                for (int i = 0;
                     i < array.length(); i++) {
                    body.addView(Ui.pair(a,
                            (i + 1) + ". kademe",
                            stage(array.optJSONObject(i))));
                }
                continue;
            }
            // Other arrays keep only their trimmed non-blank string values. The "history" key
            // becomes a caption with one faint line per entry, while any other key becomes a
            // single comma-separated row.
            ArrayList<String> values =
                    new ArrayList<>();
            for (int i = 0;
                 i < array.length(); i++) {
                if (!array.optString(i)
                        .trim().isEmpty()) {
                    values.add(array.optString(i)
                            .trim());
                }
            }
            if (values.isEmpty()) continue;
            if (camel.equals("history")) {
                body.addView(Ui.caption(a,
                        label(camel)));
                for (String item : values) {
                    body.addView(Ui.faint(a, item));
                }
            } else {
                body.addView(Ui.pair(a,
                        label(camel),
                        TextUtils.join(", ", values)));
            }
        }
    }

    /**
     * Sums up a stage as name, shape, a diameter range and a height. For example, bottomDiameter
     * 10, topDiameter 12.5 and height 30 give "Ø10 → Ø12,5" and "h 30". A missing value prints as
     * "-", as in "Ø- → Ø12,5".
     */
    private static String stage(
            JSONObject stage) {
        if (stage == null) return "";
        return Screens.join(
                Api.s(stage, "name"),
                Api.s(stage, "shape"),
                "Ø" + num(stage,
                        "bottomDiameter")
                        + " → Ø"
                        + num(stage,
                        "topDiameter"),
                "h "
                        + num(stage, "height"));
    }

    private static String num(
            JSONObject object, String key) {
        // optDouble returns the NaN default when the key chosen by Api.k is absent or cannot be
        // read as a number, and that case prints "-".
        double value =
                object.optDouble(
                        Api.k(object, key),
                        Double.NaN);
        return Double.isNaN(value)
                ? "-" : NUMBER.format(value);
    }

    /**
     * Lowercases only the first character, so "ToolId" becomes "toolId" and "X" becomes "x". An
     * empty string is returned unchanged. This uses Character.toLowerCase with no locale, unlike
     * matches.
     */
    private static String lower(
            String value) {
        return value.isEmpty()
                ? value
                : Character.toLowerCase(
                value.charAt(0))
                + value.substring(1);
    }

    private static String label(String key) {
        String value = LABELS.get(key);
        return value != null ? value : key;
    }

    /**
     * Turns a scalar into display text. Booleans become "Evet" or "Hayır", and numbers go through
     * NUMBER, so 3 gives "3" and 0.12345 gives "0,123". Keys ending in "At" (case-sensitive) are
     * treated as timestamps: a value starting with "0001-" yields "", which callers drop, and any
     * other value goes through Ui.date. Other values are returned trimmed.
     */
    private static String text(
            String key, Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value
                    ? "Evet" : "Hayır";
        }
        if (value instanceof Number) {
            double number =
                    ((Number) value)
                            .doubleValue();
            return NUMBER.format(number);
        }
        String text =
                String.valueOf(value).trim();
        if (key.endsWith("At")) {
            return text.startsWith("0001-")
                    ? "" : Ui.date(text);
        }
        return text;
    }
}
