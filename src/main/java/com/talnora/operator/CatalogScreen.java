/*
 * Builds an Android catalog screen that lists library records of three kinds (tools, holders,
 * assemblies) and narrows them by free-text search, by type and diameter chips and by an advanced
 * filter sheet. It also opens a detail sheet with an add-to-basket form. Data flows from the
 * Host's library JSON through index(), which turns catalog items (or, when none yield an entry,
 * the raw tools, holders and assemblies lists) into Entry objects. It then goes to fill(), which
 * recounts the tabs, rebuilds the chips and pages the matching rows. render() must run first,
 * because fill() returns early while the results container is null. The advanced filter lives in a
 * static field, so every instance shares it.
 */
package com.talnora.operator;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogScreen {
    /**
     * Supplies the activity, the library and state JSON, the geometry cache and the user role, and
     * takes new basket lines. The role "CAM" turns on the target basket picker and the
     * add-to-basket card.
     */
    interface Host {
        Activity activity();
        JSONObject library();
        JSONObject state();
        GeometryCache geometry();
        String role();
        /**
         * May throw; the add card shows the exception message as a toast and leaves the detail
         * sheet open.
         */
        void addLine(String basketId, String resourceId, int quantity, String note) throws Exception;
    }

    /**
     * These labels are the only values kindOf returns and the values that Entry.kind, the tabs and
     * the current kind are compared against.
     */
    static final String TOOL = "Takım", HOLDER = "Tutucu", ASSEMBLY = "Montaj";
    /**
     * KINDS, TITLES and HINTS are parallel arrays: index i of each describes the same tab and
     * search hint.
     */
    private static final String[] KINDS = {TOOL, HOLDER, ASSEMBLY};
    private static final String[] TITLES = {"Takımlar", "Tutucular", "Montajlar"};
    private static final String[] HINTS = {
            "Seri, takım adı ya da özellik ara", "Seri, tutucu adı ya da özellik ara", "Seri ya da montaj adı ara"};
    /**
     * Number of rows per page. Each "show more" press adds another 40, and every filter, search or
     * tab change resets the limit to 40.
     */
    private static final int PAGE = 40;
    /**
     * Finds the first unsigned decimal in a spec string, with a comma or a point as separator; for
     * "Ø12,5 x 30", first() extracts "12,5" and parses it as 12.5.
     */
    private static final Pattern NUMBER = Pattern.compile("[0-9]+(?:[.,][0-9]+)?");
    /**
     * RANGE_SLACK widens range bounds, so a minimum of 10 still accepts 9.9996. COLUMN_SLACK keeps
     * the exact-value column match strict while absorbing floating-point error.
     */
    private static final double RANGE_SLACK = 0.0005, COLUMN_SLACK = 1e-6;
    /** Column key, header label and kind ("t" text, "n" number). */
    private static final String[][] COLUMNS = {
            {"Seri numarası", "Seri numarası", "t"}, {"Takım türü", "Takım türü", "t"}, {"Ad / model", "Ad, model", "t"},
            {"Marka", "Marka", "t"}, {"Durum", "Durum", "t"}, {"Diameter", "Takım çapı (mm)", "n"},
            {"ShaftDiameter", "Şaft çapı (mm)", "n"}, {"ShankDiameter", "Sap çapı (mm)", "n"}, {"Flutes", "Ağız sayısı", "n"},
            {"FluteLength", "Helis boyu (mm)", "n"}, {"TotalLength", "Toplam boy (mm)", "n"}, {"Dolap / çekmece / göz", "Konum", "t"}};
    /**
     * Listed first in the measurement picker. measure() maps the cutter diameter and cutter length
     * names onto type-specific spec keys and computes the shaft height.
     */
    private static final String[] BASE_MEASUREMENTS = {
            "Kesici çapı (mm)", "Kesici boy (mm)", "Toplam boy (mm)", "Sap çapı (mm)", "Sap boyu (mm)", "Şaft toplam yüksekliği (mm)", "Ağız sayısı"};
    /**
     * Kept out of the extra measurement options in collectOptions, together with the base
     * measurements.
     */
    private static final String[] SHAFT_FIELDS = {"Şaft üst çapı (mm)", "Şaft alt çapı (mm)", "Şaft yüksekliği (mm)"};
    /**
     * For these types, measure() and columnNumbers() read the IC diameter, and the shank, flute
     * length and total length columns yield nothing.
     */
    private static final String[] TURNING = {"Dış tornalama", "İç tornalama", "Alın tornalama", "Dış kanal", "İç kanal", "Alın kanal", "Kesme takımı", "Dış diş çekme", "İç diş çekme"};

    private final Host host;
    /**
     * Main-looper handler used only to debounce search typing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Formats with at most two decimals and Turkish symbols: 12.5 becomes "12,5" and 6.0 becomes
     * "6". Diameter keys, range chip labels and detail values all use it.
     */
    private final DecimalFormat number = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Ui.TR));
    /**
     * Maps a record id to its raw JSON record; records() rebuilds it together with listOf.
     */
    private final HashMap<String, JSONObject> records = new HashMap<>();
    /**
     * Maps a record id to the name of the list that held it ("tools", "holders" or "assemblies").
     */
    private final HashMap<String, String> listOf = new HashMap<>();
    /**
     * Replaced as a whole by index() rather than mutated, so fill() always sees one complete list.
     */
    private ArrayList<Entry> entries = new ArrayList<>();
    private ArrayList<String> measurements = new ArrayList<>(), toolTypes = new ArrayList<>(), workMaterialOptions = new ArrayList<>();
    /**
     * The library objects last processed by index() and records(), compared by identity, not
     * content.
     */
    private JSONObject indexed, recordsOf;
    private LinearLayout tabs, filters, results;
    private Button filterButton;
    private EditText search;
    /**
     * The currently scheduled debounced fill, kept so that a newer keystroke or stop() can cancel
     * it.
     */
    private Runnable pendingFill;
    /**
     * How many matching rows renderResults shows before the "show more" button.
     */
    private int limit = PAGE;

    /**
     * kind is the selected tab. type and diameter are the chip selections, and diameter holds a
     * formatted diameterKey such as "12,5". basketId is the chosen draft basket, or empty.
     */
    String kind = TOOL, query = "", type = "", diameter = "", basketId = "";
    /**
     * Static, so the advanced filter is shared by all instances. It is only ever replaced by a new
     * object (in change(), Apply and the clear buttons), never edited in place.
     */
    private static Advanced adv = new Advanced();

    CatalogScreen(Host host) { this.host = host; }

    private Activity activity() { return host.activity(); }

    /**
     * Rebuilds the entries only when host.library() returns a different object than on the
     * previous call; invalidate() forces a rebuild.
     */
    private void index() {
        JSONObject library = host.library();
        if (library == indexed) return;
        // records() runs first so that record() and kindOf() inside add() look up ids in the new
        // library.
        indexed = library; records();
        ArrayList<Entry> parsed = new ArrayList<>();
        // Each catalog item goes through add(), which drops items whose kind cannot be resolved.
        JSONArray catalog = Api.a(library, "catalog");
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item != null) add(parsed, item);
        }
        // The fallback also runs when the catalog has items but none of them resolved to a kind.
        if (parsed.isEmpty()) synthesize(parsed, library);
        // collectOptions() reads the entries field, so it must run after the swap.
        entries = parsed; collectOptions();
    }

    /**
     * Turns raw records into catalog-shaped items so that add() treats both sources the same way.
     * The kind is set explicitly, so kindOf() resolves it without an id lookup.
     */
    private void synthesize(ArrayList<Entry> parsed, JSONObject library) {
        String[][] sections = {{"tools", TOOL}, {"holders", HOLDER}, {"assemblies", ASSEMBLY}};
        for (String[] section : sections) {
            JSONArray values = Api.a(library, section[0]);
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value == null) continue;
                try {
                    String id = Api.s(value, "id"), serial = Api.s(value, "serial");
                    // With no serial, the first 8 characters of an id of 8 or more characters are
                    // upper-cased with Turkish rules (so "i" becomes "İ"). A shorter id leaves the
                    // serial empty.
                    if (serial.isEmpty() && id.length() >= 8) serial = id.substring(0, 8).toUpperCase(Ui.TR);
                    // Assemblies get a fixed type label, and the location comes from the record's
                    // "slot" field. An exception only skips this one record.
                    add(parsed, new JSONObject().put("id", id).put("kind", section[1]).put("serial", serial)
                            .put("name", Api.s(value, "name")).put("type", section[1].equals(ASSEMBLY) ? "Takım–tutucu montajı" : Api.s(value, "type"))
                            .put("status", Api.s(value, "status")).put("location", Api.s(value, "slot")));
                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Builds one Entry. It resolves the detail record by id and then the kind, and returns without
     * adding when the kind is empty. For assemblies, the type and diameter come from the linked
     * tool record.
     */
    private void add(ArrayList<Entry> out, JSONObject item) {
        Entry value = new Entry();
        value.item = item;
        value.id = Api.s(item, "id");
        value.detail = record(value.id);
        value.kind = kindOf(item, value.id);
        if (value.kind.isEmpty()) return;
        value.view = viewKind(value.kind);
        value.type = Api.s(item, "type");
        JSONObject tool = value.detail;
        if (value.kind.equals(ASSEMBLY)) {
            // The assembly record names its tool through "toolId"; record() returns an empty
            // object when that is missing.
            tool = record(Api.s(value.detail, "toolId"));
            if (!Api.s(tool, "type").isEmpty()) value.type = Api.s(tool, "type");
        }
        // A placeholder label, so every entry has a type for the chips and the rows.
        if (value.type.isEmpty()) value.type = "Belirtilmemiş";
        // Holders use the clamping diameter, while tools and assemblies use the tool's spec
        // diameter. With -1 the diameterKey stays empty, which keeps the entry out of the diameter
        // chips and hides it whenever a diameter chip is selected.
        value.diameter = value.kind.equals(HOLDER) ? holderDiameter(value.detail) : toolDiameter(tool);
        if (value.diameter > 0) value.diameterKey = number.format(value.diameter);
        // Lower-cased with Turkish rules; matchesQuery lower-cases the query the same way, so for
        // example "I" becomes "ı" on both sides and the substring test stays consistent.
        value.haystack = (Api.s(item, "serial") + " " + Api.s(item, "name") + " " + value.type + " "
                + Api.s(item, "status") + " " + Api.s(item, "location") + " "
                + Api.s(value.detail, "brand") + " " + Api.s(value.detail, "code") + " "
                + values(Api.o(value.detail, "specs"))).toLowerCase(Ui.TR);
        // Runs after the type and diameter are resolved, because adapt() keeps the raw item type
        // apart from the resolved one.
        adapt(value, item);
        out.add(value);
    }

    /** Copies the fields used by the advanced filters from the tool or holder record. */
    private void adapt(Entry entry, JSONObject item) {
        // itemType keeps the raw item type. type may be replaced by the assembly's tool type or
        // by "Belirtilmemiş". The advanced filters and option lists use itemType, and the chips
        // and rows use type.
        entry.itemType = Api.s(item, "type");
        // Only tools and holders with a non-empty record are filled in. Assemblies keep empty
        // brand, coating and material, so any non-empty text filter of that kind rejects them.
        if (entry.kind.equals(TOOL) && entry.detail.length() > 0) {
            entry.brand = Api.s(entry.detail, "brand");
            entry.coating = Api.s(entry.detail, "coating");
            entry.material = Api.s(entry.detail, "material");
            JSONObject specs = Api.o(entry.detail, "specs");
            Iterator<String> keys = specs.keys();
            // Spec values are copied as strings; every later numeric use parses them with
            // tryNumber.
            while (keys.hasNext()) { String k = keys.next(); entry.specs.put(k, specs.optString(k, "")); }
            JSONArray materials = Api.a(entry.detail, "workMaterials");
            for (int i = 0; i < materials.length(); i++) entry.workMaterials.add(materials.optString(i, ""));
            readStages(entry, Api.a(entry.detail, "shaftStages"));
        } else if (entry.kind.equals(HOLDER) && entry.detail.length() > 0) {
            entry.brand = Api.s(entry.detail, "brand");
            // US symbols and up to six decimals give a point separator that tryNumber accepts
            // back, so 12.5 is stored as "12.5".
            DecimalFormat fmt = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
            // A missing clamping diameter is stored as "0".
            entry.specs.put("Çap (mm)", fmt.format(entry.detail.optDouble(Api.k(entry.detail, "clampingDiameter"), 0)));
            double reach = 0;
            // The total length is the sum of the stage heights: stages of 40 and 25.5 give "65.5".
            JSONArray stages = Api.a(entry.detail, "stages");
            for (int i = 0; i < stages.length(); i++) {
                JSONObject st = stages.optJSONObject(i);
                if (st != null) reach += st.optDouble(Api.k(st, "height"), 0);
            }
            entry.specs.put("Toplam boy (mm)", fmt.format(reach));
        }
    }

    /**
     * Stores each stage as {bottom, top, height}, with 0 for missing values. measure() sums index
     * 2, and the shaft diameter column collects indexes 0 and 1.
     */
    private static void readStages(Entry entry, JSONArray values) {
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value != null) entry.stages.add(new double[] {value.optDouble(Api.k(value, "bottomDiameter"), 0),
                    value.optDouble(Api.k(value, "topDiameter"), 0), value.optDouble(Api.k(value, "height"), 0)});
        }
    }

    /**
     * Derives the picker options from tool entries only. The case-insensitive sets collapse
     * "Carbide" and "carbide" into the first one seen and sort the options ignoring case.
     */
    private void collectOptions() {
        TreeSet<String> types = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        TreeSet<String> materials = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        TreeSet<String> extra = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Entry entry : entries) {
            if (!entry.kind.equals(TOOL)) continue;
            if (!entry.itemType.isEmpty()) types.add(entry.itemType);
            for (String value : entry.workMaterials) if (!value.trim().isEmpty()) materials.add(value);
            // Any other spec key becomes an extra measurement option. Shaft keys, base names and
            // the two flag or alias keys are left out because measure() already covers them under
            // the base names.
            for (String key : entry.specs.keySet()) if (!isIn(SHAFT_FIELDS, key) && !isIn(BASE_MEASUREMENTS, key)
                    && !key.equals("Diş sayısı") && !key.equals("Şaft var")) extra.add(key);
        }
        toolTypes = new ArrayList<>(types); workMaterialOptions = new ArrayList<>(materials);
        // The base measurements come first in their fixed order, followed by the extra keys in
        // case-insensitive order.
        measurements = new ArrayList<>(); for (String value : BASE_MEASUREMENTS) measurements.add(value); measurements.addAll(extra);
    }

    private static boolean isIn(String[] values, String target) { for (String value : values) if (value.equals(target)) return true; return false; }
    /**
     * Joins every spec value with a trailing space, for the search haystack.
     */
    private static String values(JSONObject json) { StringBuilder out = new StringBuilder(); Iterator<String> keys = json.keys(); while (keys.hasNext()) out.append(json.optString(keys.next())).append(' '); return out.toString(); }

    /**
     * Normalises the stated kind in Turkish or English, singular or plural. Otherwise it falls
     * back to the list that holds the id, and returns "" when neither gives a kind, which makes
     * add() drop the item.
     */
    private String kindOf(JSONObject item, String id) {
        switch (Api.s(item, "kind").trim().toLowerCase(Ui.TR)) {
            case "takım": case "takim": case "tool": case "takımlar": return TOOL;
            case "tutucu": case "holder": case "tutucular": return HOLDER;
            case "montaj": case "assembly": case "montajlar": return ASSEMBLY;
            default: if (contains("tools", id)) return TOOL; if (contains("holders", id)) return HOLDER; if (contains("assemblies", id)) return ASSEMBLY; return "";
        }
    }

    /**
     * Calls records() first, so the lookup reflects the current library.
     */
    private boolean contains(String list, String id) { records(); return list.equals(listOf.get(id)); }
    /**
     * Rebuilt only when the library identity changes. Lists run in the order assemblies, holders,
     * tools, so an id present in several lists ends up mapped to the later one.
     */
    private void records() {
        JSONObject library = host.library(); if (library == recordsOf) return; recordsOf = library; records.clear(); listOf.clear();
        for (String listName : new String[] {"assemblies", "holders", "tools"}) {
            JSONArray list = Api.a(library, listName);
            for (int i = 0; i < list.length(); i++) { JSONObject value = list.optJSONObject(i); if (value == null) continue; String id = Api.s(value, "id"); if (!id.isEmpty()) { records.put(id, value); listOf.put(id, listName); } }
        }
    }

    /**
     * Maps a kind label to the lower-case view name used for geometry and thumbnails, for example
     * "Montaj" to "assembly"; unknown or null gives "".
     */
    static String viewKind(String value) { if (value == null) return ""; switch (value.trim().toLowerCase(Ui.TR)) { case "takım": case "tool": return "tool"; case "tutucu": case "holder": return "holder"; case "montaj": case "assembly": return "assembly"; default: return ""; } }
    /**
     * Never returns null. A null, empty or unknown id gives a new empty object, so callers can
     * read fields from it directly.
     */
    JSONObject record(String id) { if (id == null || id.isEmpty()) return new JSONObject(); records(); JSONObject value = records.get(id); return value == null ? new JSONObject() : value; }
    /**
     * Tries four known keys in priority order and then any key containing "çap" but none of the
     * listed words. The first value whose leading number is positive wins; -1 means no diameter
     * was found.
     */
    private static double toolDiameter(JSONObject tool) { JSONObject specs = Api.o(tool, "specs"); for (String key : new String[] {"Çap (mm)", "Maksimum çap (mm)", "İç teğet çapı IC (mm)", "Kesici çapı (mm)"}) { double diameter = first(specs.optString(key, "")); if (diameter > 0) return diameter; } Iterator<String> keys = specs.keys(); while (keys.hasNext()) { String key = keys.next(), lower = key.toLowerCase(Ui.TR); if (lower.contains("çap") && !lower.contains("sap") && !lower.contains("boyun") && !lower.contains("şaft") && !lower.contains("delik") && !lower.contains("küçük") && !lower.contains("minimum")) { double diameter = first(specs.optString(key, "")); if (diameter > 0) return diameter; } } return -1; }
    /**
     * A missing or non-positive clamping diameter gives -1, the same "no diameter" marker used for
     * tools.
     */
    private static double holderDiameter(JSONObject holder) { double value = holder.optDouble(Api.k(holder, "clampingDiameter"), 0); return value > 0 ? value : -1; }
    /**
     * Returns the first number in the text, or -1 when there is none: "abc" gives -1 and "Ø8 mm"
     * gives 8.
     */
    private static double first(String text) { Matcher matcher = NUMBER.matcher(text == null ? "" : text); if (!matcher.find()) return -1; try { return Double.parseDouble(matcher.group().replace(',', '.')); } catch (NumberFormatException ignored) { return -1; } }

    /**
     * Builds the view tree and stores tabs, search, filters and results in fields for fill() to
     * repopulate. index() runs first so the entries match the current library.
     */
    void render(LinearLayout root) {
        index(); Activity a = activity();
        root.addView(Ui.heading(a, "Katalog", "Takımlar, tutucular ve montajlar"));
        if (host.role().equals("CAM")) root.addView(target(a), Ui.below(a, Ui.S3));
        tabs = Ui.horizontal(a); int padding = Ui.dp(a, Ui.S1); tabs.setPadding(padding, padding, padding, padding); tabs.setBackground(Ui.shape(a, Ui.HEADER_FILL, 0, 10)); root.addView(tabs, Ui.fill());
        search = Ui.input(a, hint(), query, false); Ui.leading(search, R.drawable.ic_search); LinearLayout.LayoutParams bar = Ui.below(a, Ui.S3); bar.topMargin = Ui.dp(a, Ui.S3);
        LinearLayout searchRow = Ui.horizontal(a); searchRow.setGravity(Gravity.CENTER_VERTICAL); searchRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        filterButton = Ui.button(a, filterLabel(), Ui.Kind.SECONDARY, view -> openFilters());
        LinearLayout.LayoutParams filterPosition = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, Ui.CONTROL)); filterPosition.leftMargin = Ui.dp(a, Ui.S2); searchRow.addView(filterButton, filterPosition);
        root.addView(searchRow, bar);
        filters = Ui.vertical(a); root.addView(filters, Ui.fill());
        results = Ui.vertical(a); root.addView(results, Ui.fill());
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Debounces typing: the query updates at once, but each keystroke cancels the pending
            // fill and schedules a new one 220 ms later, so quick typing causes only one fill,
            // which also resets the page limit.
            @Override public void afterTextChanged(Editable s) { query = s.toString(); if (pendingFill != null) handler.removeCallbacks(pendingFill); pendingFill = () -> { limit = PAGE; fill(); }; handler.postDelayed(pendingFill, 220); }
        });
        // The first fill runs immediately rather than through the debounce.
        limit = PAGE; fill();
    }

    /**
     * Falls back to the first hint if kind holds an unknown value.
     */
    private String hint() { for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(kind)) return HINTS[i]; return HINTS[0]; }

    /**
     * Offers only baskets owned by the current user with status "Taslak". With none, basketId is
     * cleared, so the add card later shows its help text instead of a form.
     */
    private LinearLayout target(Activity activity) {
        ArrayList<String> ids = new ArrayList<>(), names = new ArrayList<>();
        JSONArray baskets = Api.a(host.state(), "baskets"); String me = Api.s(Api.o(host.state(), "me"), "id");
        for (int i = 0; i < baskets.length(); i++) { JSONObject value = baskets.optJSONObject(i); if (me.equals(Api.s(value, "ownerId")) && Api.s(value, "status").equals("Taslak")) { ids.add(Api.s(value, "id")); names.add(Api.s(value, "name")); } }
        LinearLayout card = Ui.card(activity);
        if (ids.isEmpty()) { basketId = ""; card.addView(Ui.caption(activity, "Hedef sepet")); TextView help = Ui.faint(activity, "Kalem eklemek için önce Sepetler bölümünde sepet oluşturun."); help.setPadding(0, Ui.dp(activity, Ui.S1), 0, 0); card.addView(help); return card; }
        // Keeps the earlier selection when it is still offered; otherwise indexOf gives -1, which
        // Math.max turns into the first basket.
        int selected = Math.max(0, ids.indexOf(basketId)); basketId = ids.get(selected);
        // A one-element array lets the dialog callback update a view that is created in this same
        // statement.
        final TextView[] value = new TextView[1];
        value[0] = Ui.choice(activity, names.get(selected), view -> new AlertDialog.Builder(activity).setTitle("Hedef sepet").setSingleChoiceItems(names.toArray(new String[0]), Math.max(0, ids.indexOf(basketId)), (dialog, which) -> { basketId = ids.get(which); value[0].setText(names.get(which) + "  ▾"); dialog.dismiss(); }).setNegativeButton("Vazgeç", null).show());
        LinearLayout field = Ui.field(activity, "Hedef sepet", value[0]); ((LinearLayout.LayoutParams) field.getLayoutParams()).bottomMargin = 0; card.addView(field); return card;
    }

    /**
     * An empty or blank query matches everything. The advanced filter still applies in either
     * case.
     */
    private boolean matchesQuery(Entry entry) { String q = query.trim().toLowerCase(Ui.TR); return (q.isEmpty() || entry.haystack.contains(q)) && matchesAdvanced(entry); }

    /**
     * The label shows how many advanced conditions are active, for example "Filtreler (3)".
     */
    private String filterLabel() { int count = adv.count(); return count == 0 ? "Filtreler" : "Filtreler (" + count + ")"; }

    /** Accepts a comma or a point as decimal separator; rejects signs, exponents,
        non-finite values and magnitudes above one million. */
    static Double tryNumber(String text) { if (text == null) return null; String n = text.replace(',', '.'); if (!n.matches("[0-9]+(\\.[0-9]*)?|\\.[0-9]+")) return null; try { double v = Double.parseDouble(n); return Double.isFinite(v) && Math.abs(v) <= 1_000_000 ? v : null; } catch (NumberFormatException e) { return null; } }

    /**
     * Exact, case-sensitive match on the raw item type.
     */
    private static boolean isTurning(String type) { return isIn(TURNING, type); }

    /**
     * Chooses the spec key that holds the cutting length for a type: head thickness for T-slot
     * cutters, drilling length for U-drills, and the cutter length for everything else.
     */
    private static String cutKey(String type) { return type.equals("T kanal çakısı") ? "Baş kalınlığı (mm)" : type.equals("U-drill") ? "Delme boyu (mm)" : "Kesici boy (mm)"; }

    /**
     * An explicit "Şaft var" value decides on its own: "1" means a shaft and any other value means
     * none. Without it, any positive length under the three keys means a shaft.
     */
    private static boolean hasShaft(HashMap<String, String> specs) { String explicit = specs.get("Şaft var"); if (explicit != null) return explicit.equals("1"); String[] keys = {"Şaft boyu (mm)", "Boyun boyu (mm)", "Şaft yüksekliği (mm)"}; for (String key : keys) { Double value = tryNumber(specs.get(key)); if (value != null && value > 0) return true; } return false; }

    /**
     * Returns the first key whose value parses: if the first key holds "abc" and the second "8",
     * the result is 8. Null when no key parses.
     */
    private static Double read(Entry entry, String... keys) { for (String key : keys) { Double value = tryNumber(entry.specs.get(key)); if (value != null) return value; } return null; }

    /** Resolves a measurement name to the spec key that fits the tool type. */
    private static Double measure(Entry entry, String raw) {
        String key = raw;
        // The two flute count names are aliases, and "Diş sayısı" takes precedence when both
        // parse.
        if (key.equals("Ağız sayısı") || key.equals("Diş sayısı")) return read(entry, "Diş sayısı", "Ağız sayısı");
        // Sums the stage heights when stages exist, so heights of 10 and 15 give 25. A tool
        // without a shaft gives 0, so a minimum above zero rejects it; otherwise the first
        // parseable length key is used, which may be null.
        if (key.equals("Şaft toplam yüksekliği (mm)")) { Double shaft = 0.0; if (!entry.stages.isEmpty()) for (double[] stage : entry.stages) shaft += stage[2]; else if (!hasShaft(entry.specs)) return shaft; else shaft = read(entry, "Şaft yüksekliği (mm)", "Şaft boyu (mm)", "Boyun boyu (mm)"); return shaft; }
        // The cutter diameter reads a type-specific key: maximum diameter for boring bars, IC for
        // turning types, head diameter for T-slot cutters, and "Çap (mm)" for the rest.
        if (key.equals("Kesici çapı (mm)")) key = entry.itemType.equals("Boring bar") ? "Maksimum çap (mm)" : isTurning(entry.itemType) ? "İç teğet çapı IC (mm)" : entry.itemType.equals("T kanal çakısı") ? "Baş çapı (mm)" : "Çap (mm)";
        else if (key.equals("Kesici boy (mm)")) key = cutKey(entry.itemType);
        // Any other name is read as a spec key directly. A missing or unparseable value gives
        // null, and the range rule then rejects the entry.
        return tryNumber(entry.specs.get(key));
    }

    /**
     * Collects the candidate values of a numeric column; the column filter matches when any of
     * them equals the expected value. An empty list never matches.
     */
    private static ArrayList<Double> columnNumbers(Entry entry, String column) {
        ArrayList<Double> out = new ArrayList<>(); boolean turning = isTurning(entry.itemType);
        switch (column) {
            case "Diameter":
                // Tries "Çap (mm)" first, then the type-specific key, then the cutter width.
                Double diameter = read(entry, "Çap (mm)", entry.itemType.equals("T kanal çakısı") ? "Baş çapı (mm)" : entry.itemType.equals("Boring bar") ? "Maksimum çap (mm)" : turning ? "İç teğet çapı IC (mm)" : "Çap (mm)", "Kesici genişliği (mm)");
                if (diameter != null) out.add(diameter); break;
            case "ShankDiameter": if (!turning) { Double value = read(entry, "Sap çapı (mm)"); if (value != null) out.add(value); } break;
            // Collects both ends of every stage without duplicates, so stages 10→8 and 8→6 give
            // 10, 8 and 6. Without stages it falls back to spec keys, but only when hasShaft()
            // holds.
            case "ShaftDiameter": LinkedHashSet<Double> shaft = new LinkedHashSet<>(); if (!entry.stages.isEmpty()) for (double[] stage : entry.stages) { shaft.add(stage[0]); shaft.add(stage[1]); } else if (hasShaft(entry.specs)) { Double bottom = read(entry, "Şaft alt çapı (mm)", "Şaft çapı (mm)", "Boyun çapı (mm)"); if (bottom != null) shaft.add(bottom); Double top = read(entry, "Şaft üst çapı (mm)"); if (top != null) shaft.add(top); } out.addAll(shaft); break;
            case "Flutes": Double flutes = read(entry, "Diş sayısı", "Ağız sayısı"); if (flutes != null) out.add(flutes); break;
            case "FluteLength": if (!turning) { Double value = read(entry, "Helis boyu (mm)", cutKey(entry.itemType)); if (value != null) out.add(value); } break;
            case "TotalLength": if (!turning) { Double value = read(entry, "Toplam boy (mm)"); if (value != null) out.add(value); } break;
        } return out;
    }

    /**
     * Text value of a column; an unknown column gives "", which contains no non-empty needle.
     */
    private static String columnText(Entry entry, String column) { switch (column) { case "Seri numarası": return Api.s(entry.item, "serial"); case "Takım türü": return entry.itemType; case "Ad / model": return Api.s(entry.item, "name"); case "Marka": return entry.brand; case "Durum": return Api.s(entry.item, "status"); case "Dolap / çekmece / göz": return Api.s(entry.item, "location"); default: return ""; } }
    /**
     * An unknown column counts as text.
     */
    private static boolean columnNumeric(String column) { for (String[] item : COLUMNS) if (item[0].equals(column)) return item[2].equals("n"); return false; }
    /**
     * Compares with Turkish lower-casing on both sides. An empty needle always matches, which is
     * how unset brand, coating and material fields pass.
     */
    private static boolean textHas(String value, String needle) { return value.toLowerCase(Ui.TR).contains(needle.toLowerCase(Ui.TR)); }

    /**
     * Every active condition must hold; the first one that fails returns false.
     */
    private static boolean matchesAdvanced(Entry entry) {
        Advanced filter = adv; if (filter.count() == 0) return true;
        // The type must match the raw item type exactly, including case.
        if (!filter.type.isEmpty() && !entry.itemType.equals(filter.type)) return false;
        // The material must equal one of the work materials, ignoring case.
        if (!filter.material.isEmpty()) { boolean found = false; for (String value : entry.workMaterials) if (value.toLowerCase(Ui.TR).equals(filter.material.toLowerCase(Ui.TR))) found = true; if (!found) return false; }
        // An entry has a shaft when it has stages or when hasShaft() holds. It is rejected when
        // that differs from the wanted value (1 means a shaft, 0 means none).
        if (filter.shaft >= 0 && (!(entry.stages.isEmpty() && !hasShaft(entry.specs)) != (filter.shaft == 1))) return false;
        if (!textHas(entry.brand, filter.brand) || !textHas(entry.coating, filter.coating) || !textHas(entry.material, filter.toolMaterial)) return false;
        // Rules with both bounds empty are skipped. A measurement that cannot be resolved fails
        // the rule, as does a value outside the slack-widened bounds.
        for (Rule rule : filter.rules) { if (rule.min == null && rule.max == null) continue; Double value = measure(entry, rule.field); if (value == null || (rule.min != null && value < rule.min - RANGE_SLACK) || (rule.max != null && value > rule.max + RANGE_SLACK)) return false; }
        // For a numeric column, an expected value that does not parse rejects every entry. Text
        // columns use a case-insensitive substring match.
        for (Map.Entry<String, String> condition : filter.columns.entrySet()) { String text = condition.getValue().trim(); if (text.isEmpty()) continue; if (columnNumeric(condition.getKey())) { Double expected = tryNumber(text); if (expected == null) return false; boolean match = false; for (Double actual : columnNumbers(entry, condition.getKey())) if (Math.abs(actual - expected) < COLUMN_SLACK) match = true; if (!match) return false; } else if (!textHas(columnText(entry, condition.getKey()), text)) return false; }
        return true;
    }

    /**
     * Recomputes everything from the entries on each call, and does nothing before render() has
     * built the views.
     */
    private void fill() {
        if (results == null) return; Activity a = activity(); if (filterButton != null) filterButton.setText(filterLabel());
        tabs.removeAllViews();
        for (int i = 0; i < KINDS.length; i++) {
            // Tab counts apply the search and the advanced filter, but not the type or diameter
            // chips.
            String value = KINDS[i]; int count = 0; for (Entry entry : entries) if (entry.kind.equals(value) && matchesQuery(entry)) count++;
            // Switching tabs clears both chip selections, resets paging and swaps the hint;
            // tapping the current tab does nothing.
            TextView tab = Ui.tab(a, TITLES[i] + " (" + count + ")", value.equals(kind), view -> { if (value.equals(kind)) return; kind = value; type = ""; diameter = ""; limit = PAGE; search.setHint(hint()); fill(); });
            tab.setTextSize(Ui.SMALL); tab.setPadding(Ui.dp(a, Ui.S1), 0, Ui.dp(a, Ui.S1), 0); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if (i > 0) params.leftMargin = Ui.dp(a, Ui.S1); tabs.addView(tab, params);
        }
        // Base set: the current kind, passing the search and the advanced filter.
        ArrayList<Entry> base = new ArrayList<>(); for (Entry entry : entries) if (entry.kind.equals(kind) && matchesQuery(entry)) base.add(entry);
        // Type counts use case-insensitive sorted keys. Diameter labels are keyed by numeric value
        // so they sort as numbers, while their counts are keyed by label.
        Map<String, Integer> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); TreeMap<Double, String> diameterLabels = new TreeMap<>(); Map<String, Integer> diameterCounts = new LinkedHashMap<>();
        for (Entry entry : base) {
            // Type counts respect the selected diameter and diameter counts respect the selected
            // type, so each chip shows how many rows would remain if it were picked.
            if (diameter.isEmpty() || diameter.equals(entry.diameterKey)) types.merge(entry.type, 1, Integer::sum);
            // Each label is keyed by the first numeric diameter that formats to it, so the chips
            // run in numeric order rather than text order and no label shows twice.
            if ((type.isEmpty() || type.equalsIgnoreCase(entry.type)) && !entry.diameterKey.isEmpty()) { if (!diameterCounts.containsKey(entry.diameterKey)) diameterLabels.put(entry.diameter, entry.diameterKey); diameterCounts.merge(entry.diameterKey, 1, Integer::sum); }
        }
        ArrayList<Entry> filtered = new ArrayList<>();
        // Type is compared ignoring case and diameter by exact label.
        for (Entry entry : base) if ((type.isEmpty() || type.equalsIgnoreCase(entry.type)) && (diameter.isEmpty() || diameter.equals(entry.diameterKey))) filtered.add(entry);
        renderFilters(a, types, diameterLabels, diameterCounts, base.size(), filtered.size()); renderResults(a, filtered);
    }

    /** Active advanced-filter chips, type and diameter chips, and the result count. */
    private void renderFilters(Activity a, Map<String, Integer> types, TreeMap<Double, String> labels, Map<String, Integer> counts, int total, int shown) {
        // Advanced-filter chips are added first, so they sit above the type chips.
        filters.removeAllViews(); activeChips(a);
        // The "Tümü" count is the sum of the type counts, which already reflect the selected
        // diameter.
        LinearLayout typeRow = Ui.horizontal(a); int typeTotal = 0; for (Integer value : types.values()) typeTotal += value;
        typeRow.addView(Ui.chip(a, "Tümü (" + typeTotal + ")", type.isEmpty(), view -> { type = ""; limit = PAGE; fill(); }), Ui.gap(a));
        // Keeps a selected type visible with count 0 when no base entry has it, so it can still be
        // deselected. This adds it to the map passed in.
        if (!type.isEmpty() && !types.containsKey(type)) types.put(type, 0);
        // Tapping the selected chip deselects it; tapping another chip selects that one.
        for (Map.Entry<String, Integer> item : types.entrySet()) { String value = item.getKey(); typeRow.addView(Ui.chip(a, value + " (" + item.getValue() + ")", value.equalsIgnoreCase(type), view -> { type = value.equalsIgnoreCase(type) ? "" : value; limit = PAGE; fill(); }), Ui.gap(a)); }
        filters.addView(Ui.caption(a, kind.equals(HOLDER) ? "Tutucu türü" : "Takım türü"));
        LinearLayout.LayoutParams typesPosition = Ui.below(a, Ui.S3); typesPosition.topMargin = Ui.dp(a, Ui.S1); filters.addView(Ui.scroller(a, typeRow), typesPosition);
        LinearLayout diameters = Ui.horizontal(a); int diameterTotal = 0; for (Integer value : counts.values()) diameterTotal += value;
        diameters.addView(Ui.chip(a, "Tümü (" + diameterTotal + ")", diameter.isEmpty(), view -> { diameter = ""; limit = PAGE; fill(); }), Ui.gap(a));
        // Same rule as for types: if the selected diameter is no longer among the labels, an extra
        // selected chip with count 0 is added so it can be cleared.
        boolean listed = diameter.isEmpty();
        for (Map.Entry<Double, String> item : labels.entrySet()) { String value = item.getValue(); if (value.equals(diameter)) listed = true; Integer count = counts.get(value); diameters.addView(Ui.chip(a, "Ø" + value + " (" + (count == null ? 0 : count) + ")", value.equals(diameter), view -> { diameter = value.equals(diameter) ? "" : value; limit = PAGE; fill(); }), Ui.gap(a)); }
        if (!listed) diameters.addView(Ui.chip(a, "Ø" + diameter + " (0)", true, view -> { diameter = ""; limit = PAGE; fill(); }), Ui.gap(a));
        filters.addView(Ui.caption(a, kind.equals(HOLDER) ? "Bağlama çapı (mm)" : "Çap (mm)"));
        LinearLayout.LayoutParams diameterPosition = Ui.below(a, Ui.S3); diameterPosition.topMargin = Ui.dp(a, Ui.S1);
        filters.addView(Ui.scroller(a, diameters), diameterPosition);
        // Shows "shown / total" once chips narrow the base set, for example "12 / 40 kayıt".
        LinearLayout summary = Ui.horizontal(a); summary.addView(Ui.small(a, (shown == total ? String.valueOf(shown) : shown + " / " + total) + " kayıt"), Ui.weight());
        // Appears only when something is active. It resets chips, the advanced filter and the
        // query; setText("") also fires the watcher, which schedules a debounced fill after this
        // immediate one.
        if (!type.isEmpty() || !diameter.isEmpty() || !query.trim().isEmpty() || adv.count() > 0) summary.addView(Ui.button(a, "Temizle", Ui.Kind.QUIET, R.drawable.ic_close, view -> { type = ""; diameter = ""; adv = new Advanced(); query = ""; search.setText(""); limit = PAGE; fill(); }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 40)));
        summary.setMinimumHeight(Ui.dp(a, 40)); filters.addView(summary, Ui.below(a, Ui.S2));
    }

    /**
     * Copies, mutates and then replaces the filter, so the previous Advanced object is never
     * changed.
     */
    private void change(Consumer<Advanced> mutation) { Advanced next = adv.copy(); mutation.accept(next); adv = next; limit = PAGE; fill(); }

    /**
     * The removal runs on a copy through change(), which refills the screen.
     */
    private void activeChip(LinearLayout row, Activity a, String label, Consumer<Advanced> removal) { row.addView(Ui.chip(a, label + "  ✕", true, view -> change(removal)), Ui.gap(a)); }

    /**
     * An open side shows "…": a minimum of 10 with no maximum gives "name: 10 – …".
     */
    private String bounds(Rule rule) { return rule.field + ": " + (rule.min == null ? "…" : number.format(rule.min)) + " – " + (rule.max == null ? "…" : number.format(rule.max)); }

    /**
     * Falls back to the raw key when the column is not listed.
     */
    private static String columnHeader(String column) { for (String[] item : COLUMNS) if (item[0].equals(column)) return item[1]; return column; }

    /**
     * Adds nothing when no advanced condition is active.
     */
    private void activeChips(Activity a) {
        Advanced filter = adv; if (filter.count() == 0) return; LinearLayout chips = Ui.horizontal(a);
        if (!filter.type.isEmpty()) activeChip(chips, a, "Tür: " + filter.type, next -> next.type = "");
        if (!filter.material.isEmpty()) activeChip(chips, a, "Malzeme: " + filter.material, next -> next.material = "");
        if (filter.shaft >= 0) activeChip(chips, a, filter.shaft == 1 ? "Şaft var" : "Şaft yok", next -> next.shaft = -1);
        if (!filter.brand.isEmpty()) activeChip(chips, a, "Marka: " + filter.brand, next -> next.brand = "");
        if (!filter.coating.isEmpty()) activeChip(chips, a, "Kaplama: " + filter.coating, next -> next.coating = "");
        if (!filter.toolMaterial.isEmpty()) activeChip(chips, a, "Takım malzemesi: " + filter.toolMaterial, next -> next.toolMaterial = "");
        // The copy holds the same Rule objects, so remove() finds this rule by identity.
        for (Rule rule : filter.rules) activeChip(chips, a, bounds(rule), next -> next.rules.remove(rule));
        for (Map.Entry<String, String> item : filter.columns.entrySet()) { String column = item.getKey(); activeChip(chips, a, columnHeader(column) + ": " + item.getValue(), next -> next.columns.remove(column)); }
        filters.addView(Ui.scroller(a, chips), Ui.below(a, Ui.S3));
    }

    /**
     * The first option stands for "none" and stores "". A current value that is no longer among
     * the options is appended, so the dialog can still preselect it.
     */
    private void pick(Activity a, String title, String none, List<String> options, String current, Consumer<String> store) {
        ArrayList<String> values = new ArrayList<>(); values.add(none); values.addAll(options); if (!current.isEmpty() && !values.contains(current)) values.add(current);
        new AlertDialog.Builder(a).setTitle(title).setSingleChoiceItems(values.toArray(new String[0]), current.isEmpty() ? 0 : values.indexOf(current), (dialog, which) -> { store.accept(which == 0 ? "" : values.get(which)); dialog.dismiss(); }).setNegativeButton("Vazgeç", null).show();
    }

    /**
     * The single-element holder array acts as an out-parameter that the Apply button reads later.
     */
    private LinearLayout pickerField(Activity a, String label, String none, List<String> options, String[] holder) {
        final TextView[] value = new TextView[1];
        value[0] = Ui.choice(a, holder[0].isEmpty() ? none : holder[0], view -> pick(a, label, none, options, holder[0], selected -> { holder[0] = selected; value[0].setText((selected.isEmpty() ? none : selected) + "  ▾"); }));
        return Ui.field(a, label, value[0]);
    }

    /**
     * The numeric keyboard allows only digits, point and comma, matching what tryNumber accepts;
     * signs cannot be typed.
     */
    private static void keyboard(EditText input, boolean numeric) { if (numeric) { input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); input.setKeyListener(DigitsKeyListener.getInstance("0123456789.,")); } else input.setInputType(InputType.TYPE_CLASS_TEXT); input.setSingleLine(true); }
    private LinearLayout rowBox(Activity a) { LinearLayout box = Ui.vertical(a); box.setBackground(Ui.shape(a, Ui.SURFACE_ALT, Ui.LINE, Ui.RADIUS)); box.setPadding(Ui.dp(a, Ui.S3), Ui.dp(a, Ui.S3), Ui.dp(a, Ui.S3), Ui.dp(a, Ui.S3)); return box; }

    /**
     * Adds an editable range row, tracked in rows for Apply to read. With no initial rule it
     * starts on the first measurement and has empty bounds. Removing the row drops it from both
     * the panel and the list.
     */
    private void addRuleRow(Activity a, LinearLayout panel, ArrayList<RuleRow> rows, Rule initial) {
        RuleRow row = new RuleRow(); row.field = initial != null ? initial.field : measurements.isEmpty() ? BASE_MEASUREMENTS[0] : measurements.get(0); row.root = rowBox(a);
        final TextView[] fieldValue = new TextView[1];
        fieldValue[0] = Ui.choice(a, row.field, view -> { String[] values = measurements.toArray(new String[0]); new AlertDialog.Builder(a).setTitle("Ölçü").setSingleChoiceItems(values, Math.max(0, measurements.indexOf(row.field)), (dialog, which) -> { row.field = values[which]; fieldValue[0].setText(row.field + "  ▾"); dialog.dismiss(); }).setNegativeButton("Vazgeç", null).show(); });
        LinearLayout header = Ui.horizontal(a); header.setGravity(Gravity.CENTER_VERTICAL); header.addView(fieldValue[0], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(Ui.iconButton(a, R.drawable.ic_close, Ui.INK_SOFT, "Kaldır", view -> { panel.removeView(row.root); rows.remove(row); }), new LinearLayout.LayoutParams(Ui.dp(a, Ui.CONTROL), Ui.dp(a, Ui.CONTROL))); row.root.addView(header, Ui.fill());
        // Bounds are shown with the Turkish comma, which tryNumber reads back.
        row.min = Ui.input(a, "En az", initial == null || initial.min == null ? "" : number.format(initial.min), false);
        row.max = Ui.input(a, "En çok", initial == null || initial.max == null ? "" : number.format(initial.max), false);
        keyboard(row.min, true); keyboard(row.max, true); LinearLayout range = Ui.horizontal(a); range.addView(row.min, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams max = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); max.leftMargin = Ui.dp(a, Ui.S2); range.addView(row.max, max); LinearLayout.LayoutParams rangePosition = Ui.fill(); rangePosition.topMargin = Ui.dp(a, Ui.S2); row.root.addView(range, rangePosition);
        rows.add(row); panel.addView(row.root, Ui.below(a, Ui.S2));
    }

    private void addColumnRow(Activity a, LinearLayout panel, ArrayList<ColumnRow> rows, String column, String value) {
        // refresh switches the hint and keyboard whenever the chosen column changes between
        // numeric and text.
        ColumnRow row = new ColumnRow(); row.key = column; row.root = rowBox(a); row.value = Ui.input(a, "", value, false); Runnable refresh = () -> { boolean numeric = columnNumeric(row.key); row.value.setHint(numeric ? "Tam ölçü, örn. 10" : "İçeren metin"); keyboard(row.value, numeric); };
        final TextView[] name = new TextView[1];
        name[0] = Ui.choice(a, columnHeader(row.key), view -> { String[] names = new String[COLUMNS.length]; int selected = 0; for (int i = 0; i < COLUMNS.length; i++) { names[i] = COLUMNS[i][1]; if (COLUMNS[i][0].equals(row.key)) selected = i; } new AlertDialog.Builder(a).setTitle("Sütun").setSingleChoiceItems(names, selected, (dialog, which) -> { row.key = COLUMNS[which][0]; name[0].setText(COLUMNS[which][1] + "  ▾"); refresh.run(); dialog.dismiss(); }).setNegativeButton("Vazgeç", null).show(); });
        LinearLayout header = Ui.horizontal(a); header.setGravity(Gravity.CENTER_VERTICAL); header.addView(name[0], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(Ui.iconButton(a, R.drawable.ic_close, Ui.INK_SOFT, "Kaldır", view -> { panel.removeView(row.root); rows.remove(row); }), new LinearLayout.LayoutParams(Ui.dp(a, Ui.CONTROL), Ui.dp(a, Ui.CONTROL))); row.root.addView(header, Ui.fill());
        refresh.run(); LinearLayout.LayoutParams inputPosition = Ui.fill(); inputPosition.topMargin = Ui.dp(a, Ui.S2); row.root.addView(row.value, inputPosition); rows.add(row); panel.addView(row.root, Ui.below(a, Ui.S2));
    }

    /**
     * An empty field gives null, meaning no bound. Text that does not parse throws, and Apply
     * shows the message.
     */
    private static Double bound(EditText input) throws Exception { String text = input.getText().toString().trim(); if (text.isEmpty()) return null; Double value = tryNumber(text); if (value == null) throw new Exception("Ölçü sınırlarına geçerli pozitif sayı girin."); return value; }

    /**
     * The sheet edits copies held in arrays and inputs, and adv is replaced only on Apply or
     * Clear, so closing the sheet any other way leaves the filter unchanged.
     */
    private void openFilters() {
        Activity a = activity(); Sheet sheet = new Sheet(a, "Filtreler", "Seçilen koşulların tamamına uyan kayıtlar gösterilir"); Advanced current = adv;
        String[] typeValue = {current.type}, materialValue = {current.material}; int[] shaftValue = {current.shaft};
        LinearLayout shape = Ui.card(a); shape.addView(Ui.caption(a, "Özellikler"));
        shape.addView(pickerField(a, "Tür", "Tüm türler", toolTypes, typeValue));
        shape.addView(pickerField(a, "İşlenen malzeme", "Tüm malzemeler", workMaterialOptions, materialValue));
        // Each chip tap stores the value (-1 any, 1 has a shaft, 0 none) and reruns the same
        // Runnable to redraw the selection.
        LinearLayout shaftChoice = Ui.horizontal(a); Runnable renderShaft = new Runnable() { @Override public void run() { shaftChoice.removeAllViews(); String[] labels = {"Hepsi", "Var", "Yok"}; int[] values = {-1, 1, 0}; for (int i = 0; i < labels.length; i++) { int value = values[i]; shaftChoice.addView(Ui.chip(a, labels[i], shaftValue[0] == value, view -> { shaftValue[0] = value; run(); }), Ui.gap(a)); } } }; renderShaft.run(); shape.addView(Ui.field(a, "Şaft", shaftChoice));
        EditText brand = Ui.input(a, "Marka adı içerir", current.brand, false), coating = Ui.input(a, "Kaplama içerir", current.coating, false), toolMaterial = Ui.input(a, "Takım malzemesi içerir", current.toolMaterial, false);
        shape.addView(Ui.field(a, "Marka", brand)); shape.addView(Ui.field(a, "Kaplama", coating)); shape.addView(Ui.field(a, "Takım malzemesi", toolMaterial)); sheet.add(shape);
        LinearLayout rules = Ui.card(a); rules.addView(Ui.caption(a, "Ölçü aralığı")); TextView rulesHelp = Ui.faint(a, "Boş bırakılan sınır uygulanmaz. Virgül ya da nokta kullanılabilir."); rulesHelp.setPadding(0, Ui.dp(a, Ui.S1), 0, Ui.dp(a, Ui.S2)); rules.addView(rulesHelp);
        LinearLayout ruleRows = Ui.vertical(a); ArrayList<RuleRow> ruleList = new ArrayList<>(); for (Rule rule : current.rules) addRuleRow(a, ruleRows, ruleList, rule); rules.addView(ruleRows, Ui.fill());
        rules.addView(Ui.button(a, "Ölçü koşulu ekle", Ui.Kind.QUIET, R.drawable.ic_add, view -> addRuleRow(a, ruleRows, ruleList, null)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, Ui.CONTROL))); sheet.add(rules);
        LinearLayout columnCard = Ui.card(a); columnCard.addView(Ui.caption(a, "Sütun filtresi")); TextView columnHelp = Ui.faint(a, "Ölçü sütunlarında tam değer, metin sütunlarında içerdiği metin aranır."); columnHelp.setPadding(0, Ui.dp(a, Ui.S1), 0, Ui.dp(a, Ui.S2)); columnCard.addView(columnHelp);
        LinearLayout columnRows = Ui.vertical(a); ArrayList<ColumnRow> columnList = new ArrayList<>(); for (Map.Entry<String, String> item : current.columns.entrySet()) addColumnRow(a, columnRows, columnList, item.getKey(), item.getValue()); columnCard.addView(columnRows, Ui.fill());
        columnCard.addView(Ui.button(a, "Sütun filtresi ekle", Ui.Kind.QUIET, R.drawable.ic_add, view -> addColumnRow(a, columnRows, columnList, COLUMNS[0][0], "")), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, Ui.CONTROL))); sheet.add(columnCard);
        Button apply = Ui.button(a, "Uygula", Ui.Kind.PRIMARY, view -> {
            try { Advanced next = new Advanced(); next.type = typeValue[0]; next.material = materialValue[0]; next.shaft = shaftValue[0]; next.brand = brand.getText().toString().trim(); next.coating = coating.getText().toString().trim(); next.toolMaterial = toolMaterial.getText().toString().trim();
                // Rejects a minimum above the maximum (12 and 8 throws, the toast shows and the
                // sheet stays open). Rows with both bounds empty are dropped.
                for (RuleRow row : ruleList) { Double min = bound(row.min); Double max = bound(row.max); if (min != null && max != null && min > max) throw new Exception("En az ölçü, en çok ölçüyü aşamaz."); if (min != null || max != null) next.rules.add(new Rule(row.field, min, max)); }
                // Empty values are dropped. When two rows use the same column, the later row's
                // value wins, because the map is keyed by column.
                for (ColumnRow row : columnList) { String value = row.value.getText().toString().trim(); if (!value.isEmpty()) next.columns.put(row.key, value); }
                // adv is assigned only after every row has been validated, so a failed Apply
                // leaves the previous filter in place.
                adv = next; limit = PAGE; sheet.dismiss(); fill(); } catch (Exception exception) { Toast.makeText(a, exception.getMessage() == null ? "Süzgeç uygulanamadı." : exception.getMessage(), Toast.LENGTH_LONG).show(); }
        }); Button clear = Ui.button(a, "Temizle", Ui.Kind.SECONDARY, view -> { adv = new Advanced(); limit = PAGE; sheet.dismiss(); fill(); });
        LinearLayout actions = Ui.horizontal(a); actions.addView(clear, new LinearLayout.LayoutParams(0, Ui.dp(a, Ui.CONTROL), 1)); LinearLayout.LayoutParams applyPosition = new LinearLayout.LayoutParams(0, Ui.dp(a, Ui.CONTROL), 1); applyPosition.leftMargin = Ui.dp(a, Ui.S2); actions.addView(apply, applyPosition); sheet.add(actions); sheet.show();
    }

    /**
     * An empty result tells an empty catalog apart from one where nothing matches the filters.
     */
    private void renderResults(Activity a, ArrayList<Entry> visible) {
        results.removeAllViews();
        if (visible.isEmpty()) {
            LinearLayout empty = Ui.card(a);
            empty.addView(entries.isEmpty() ? Ui.empty(a, "Katalogda henüz kayıt yok.", R.drawable.ic_catalog) : Ui.empty(a, "Seçilen süzgeçlere uyan kayıt yok.", R.drawable.ic_search));
            results.addView(empty, Ui.fill()); return;
        }
        int count = Math.min(limit, visible.size());
        for (int i = 0; i < count; i++) results.addView(row(a, visible.get(i)), Ui.below(a, Ui.S2));
        // With 95 matches and a limit of 40, the button offers 55 more; each press adds 40 and
        // refills.
        if (visible.size() > count) { Button more = Ui.button(a, "Daha fazla göster (" + (visible.size() - count) + ")", Ui.Kind.SECONDARY, view -> { limit += PAGE; fill(); }); results.addView(more, Ui.buttonParams(a)); }
    }

    /**
     * Tapping the row opens the details. The title falls back to the serial when there is no name,
     * and the meta line adds the type and diameter when present.
     */
    LinearLayout row(Activity a, Entry entry) {
        LinearLayout row = Ui.horizontal(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(Ui.rowBackground(a)); row.setElevation(Ui.dp(a, Ui.ELEVATION)); int padding = Ui.dp(a, Ui.S3); row.setPadding(padding, padding, padding, padding); row.setClickable(true); row.setOnClickListener(view -> details(entry));
        row.addView(thumb(a, entry.view, entry.id), new LinearLayout.LayoutParams(Ui.dp(a, 72), Ui.dp(a, 72)));
        LinearLayout body = Ui.vertical(a); String name = Api.s(entry.item, "name"); TextView title = Ui.strong(a, name.isEmpty() ? Api.s(entry.item, "serial") : name); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); body.addView(title);
        StringBuilder summary = new StringBuilder(Api.s(entry.item, "serial")); if (!entry.type.isEmpty()) summary.append(summary.length() > 0 ? " · " : "").append(entry.type); if (!entry.diameterKey.isEmpty()) summary.append(" · Ø").append(entry.diameterKey).append(" mm");
        TextView meta = Ui.small(a, summary.toString()); meta.setSingleLine(true); meta.setEllipsize(TextUtils.TruncateAt.END); body.addView(meta);
        LinearLayout status = Ui.horizontal(a); status.setPadding(0, Ui.dp(a, Ui.S1), 0, 0); String state = Api.s(entry.item, "status"); if (!state.isEmpty()) status.addView(Ui.pill(a, state), Ui.gap(a));
        TextView slot = Ui.faint(a, Api.s(entry.item, "location")); slot.setSingleLine(true); slot.setEllipsize(TextUtils.TruncateAt.END); status.addView(slot, Ui.weight()); body.addView(status);
        LinearLayout.LayoutParams bodyPosition = Ui.weight(); bodyPosition.leftMargin = Ui.dp(a, Ui.S3); row.addView(body, bodyPosition); return row;
    }

    /**
     * The thumbnail is bound to "view/id" before the geometry request. The callback ignores its
     * result if the view has since been bound to another key, and marks it failed when no geometry
     * arrives.
     */
    ProfileThumb thumb(Activity a, String view, String id) { ProfileThumb graph = new ProfileThumb(a); String expected = view + "/" + id; graph.bind(expected); host.geometry().get(view, id, (geometry, error) -> { if (!expected.equals(graph.key())) return; if (geometry == null) graph.setFailed(); else graph.setGeometry(geometry); }); return graph; }

    /**
     * The add-to-basket card is added only for the "CAM" role.
     */
    void details(Entry entry) {
        Activity a = activity(); String name = Api.s(entry.item, "name"); Sheet sheet = new Sheet(a, name.isEmpty() ? Api.s(entry.item, "serial") : name, Api.s(entry.item, "serial") + (entry.type.isEmpty() ? "" : " – " + entry.type));
        LinearLayout meta = Ui.horizontal(a); if (!Api.s(entry.item, "status").isEmpty()) meta.addView(Ui.pill(a, Api.s(entry.item, "status")), Ui.gap(a)); meta.addView(Ui.small(a, Api.s(entry.item, "location")), Ui.weight()); sheet.add(meta);
        sheet.add(Sheet.viewer(a, host.geometry(), entry.view, entry.id)); sheet.add(specs(a, entry)); if (host.role().equals("CAM")) sheet.add(addCard(a, entry, sheet)); sheet.show();
    }

    private LinearLayout specs(Activity a, Entry entry) {
        // The caption is the card's first child; the final check relies on this.
        LinearLayout card = Ui.card(a); card.addView(Ui.caption(a, "Ayrıntı")); JSONObject detail = entry.detail;
        if (!entry.diameterKey.isEmpty()) card.addView(Ui.pair(a, entry.kind.equals(HOLDER) ? "Bağlama çapı" : "Çap", "Ø" + entry.diameterKey + " mm"));
        if (entry.kind.equals(TOOL)) {
            // Skips empty values and shows "Diş sayısı" under the flute count label used
            // elsewhere.
            JSONObject specs = Api.o(detail, "specs"); Iterator<String> keys = specs.keys(); while (keys.hasNext()) { String key = keys.next(), value = specs.optString(key); if (value.isEmpty()) continue; if (key.equals("Diş sayısı")) key = "Ağız sayısı"; card.addView(Ui.pair(a, key, value)); }
            pairIf(a, card, "Malzeme", Api.s(detail, "material")); pairIf(a, card, "Kaplama", Api.s(detail, "coating"));
        } else if (entry.kind.equals(HOLDER)) {
            pairIf(a, card, "Tür", Api.s(detail, "type")); pairIf(a, card, "Bağlantı", Api.s(detail, "connection")); JSONArray stages = Api.a(detail, "stages");
            // One line per stage: shape, bottom and top diameter and height, with "-" for missing
            // numbers.
            for (int i = 0; i < stages.length(); i++) { JSONObject stage = stages.optJSONObject(i); card.addView(Ui.pair(a, (i + 1) + ". kademe", Api.s(stage, "shape") + "  Ø" + mm(stage, "bottomDiameter") + " → Ø" + mm(stage, "topDiameter") + "  h " + mm(stage, "height"))); }
        } else {
            JSONObject tool = record(Api.s(detail, "toolId")), holder = record(Api.s(detail, "holderId"));
            pairIf(a, card, "Takım", (Api.s(tool, "serial") + " " + Api.s(tool, "name")).trim()); pairIf(a, card, "Tutucu", (Api.s(holder, "serial") + " " + Api.s(holder, "name")).trim());
            // Shown only when the insertion value is a number; a missing one defaults to NaN and
            // is skipped.
            double insertion = detail.optDouble(Api.k(detail, "insertion"), Double.NaN); if (!Double.isNaN(insertion)) card.addView(Ui.pair(a, "Daldırma boyu", number.format(insertion) + " mm"));
        }
        pairIf(a, card, "Marka", Api.s(detail, "brand")); pairIf(a, card, "Kod", Api.s(detail, "code")); String notes = Api.s(detail, "notes");
        if (!notes.isEmpty()) { TextView note = Ui.small(a, notes); note.setPadding(0, Ui.dp(a, Ui.S2), 0, 0); card.addView(note); }
        // Only the caption was added, so the fallback text is shown.
        if (card.getChildCount() == 1) card.addView(Ui.faint(a, "Ek teknik veri yok.")); return card;
    }

    /**
     * Uses the two-decimal Turkish format, and "-" when the value is missing or not numeric.
     */
    private String mm(JSONObject value, String key) { double number = value.optDouble(Api.k(value, key), Double.NaN); return Double.isNaN(number) ? "-" : this.number.format(number); }
    private static void pairIf(Activity a, LinearLayout card, String label, String value) { if (value != null && !value.trim().isEmpty()) card.addView(Ui.pair(a, label, value)); }

    /**
     * Needs a basketId chosen in target(); without one it shows help text in place of the form.
     */
    private LinearLayout addCard(Activity a, Entry entry, Sheet sheet) {
        LinearLayout card = Ui.card(a); card.addView(Ui.caption(a, "Sepete ekle")); if (basketId.isEmpty()) { TextView empty = Ui.faint(a, "Kalem eklemek için önce Sepetler bölümünde taslak sepet oluşturun."); empty.setPadding(0, Ui.dp(a, Ui.S1), 0, 0); card.addView(empty); return card; }
        TextView target = Ui.small(a, "Hedef sepet: " + basketName()); target.setPadding(0, Ui.dp(a, Ui.S1), 0, Ui.dp(a, Ui.S3)); card.addView(target);
        EditText quantity = Ui.input(a, "1", "1", false); quantity.setInputType(InputType.TYPE_CLASS_NUMBER); EditText note = Ui.input(a, "İsteğe bağlı", "", false); card.addView(Ui.field(a, "Adet", quantity)); card.addView(Ui.field(a, "Kalem notu", note));
        // Accepts 1 to 1000. A parse failure and an out-of-range number both give the same
        // message. The sheet closes only after addLine returns normally.
        card.addView(Ui.button(a, "Sepete ekle", Ui.Kind.PRIMARY, R.drawable.ic_add, view -> { try { int amount = Integer.parseInt(quantity.getText().toString().trim()); if (amount < 1 || amount > 1000) throw new Exception("Adet 1–1000 arasında olmalı."); host.addLine(basketId, entry.id, amount, note.getText().toString().trim()); sheet.dismiss(); } catch (NumberFormatException exception) { Toast.makeText(a, "Adet 1–1000 arasında olmalı.", Toast.LENGTH_LONG).show(); } catch (Exception exception) { Toast.makeText(a, exception.getMessage() == null ? "İşlem tamamlanamadı." : exception.getMessage(), Toast.LENGTH_LONG).show(); } }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, Ui.CONTROL))); return card;
    }

    /**
     * Falls back to the id when the basket is no longer in the state.
     */
    private String basketName() { JSONArray baskets = Api.a(host.state(), "baskets"); for (int i = 0; i < baskets.length(); i++) { JSONObject value = baskets.optJSONObject(i); if (basketId.equals(Api.s(value, "id"))) return Api.s(value, "name"); } return basketId; }
    /**
     * Clears both identity markers, so the next index() or records() rebuilds even when the
     * library is the same object.
     */
    void invalidate() { indexed = null; recordsOf = null; }
    /**
     * Looks in the raw lists first, then indexes and scans the entries, which also covers catalog
     * items with an explicit kind. Returns "" when the id is unknown.
     */
    String resourceView(String id) { records(); String list = listOf.get(id); if ("tools".equals(list)) return "tool"; if ("holders".equals(list)) return "holder"; if ("assemblies".equals(list)) return "assembly"; index(); for (Entry entry : entries) if (entry.id.equals(id)) return entry.view; return ""; }
    /**
     * Cancels a scheduled debounced fill; nothing else is stopped.
     */
    void stop() { if (pendingFill != null) handler.removeCallbacks(pendingFill); }

    /**
     * Immutable. A null bound leaves that side of the range open.
     */
    static final class Rule { final String field; final Double min, max; Rule(String field, Double min, Double max) { this.field = field; this.min = min; this.max = max; } }
    private static final class RuleRow { LinearLayout root; String field; EditText min, max; }
    private static final class ColumnRow { LinearLayout root; String key; EditText value; }
    /**
     * type and material need an exact match; brand, coating and toolMaterial are substring
     * matches. shaft is -1 for any, 1 for has and 0 for none, and columns keep their insertion
     * order for the chips.
     */
    static final class Advanced { String type = "", material = "", brand = "", coating = "", toolMaterial = ""; int shaft = -1; final ArrayList<Rule> rules = new ArrayList<>(); final LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        /**
         * New list and map containers, so editing the copy never changes the original. Rules are
         * shared, but they are immutable.
         */
        Advanced copy() { Advanced next = new Advanced(); next.type = type; next.material = material; next.brand = brand; next.coating = coating; next.toolMaterial = toolMaterial; next.shaft = shaft; next.rules.addAll(rules); next.columns.putAll(columns); return next; }
        /**
         * Each rule and each column counts once, as does each set field: a type plus two rules
         * gives 3.
         */
        int count() { int count = rules.size() + columns.size(); for (String value : new String[] {type, material, brand, coating, toolMaterial}) if (!value.isEmpty()) count++; if (shaft >= 0) count++; return count; } }
    /**
     * diameter stays -1 and diameterKey "" when no diameter was found. view is the lower-case name
     * passed to the geometry cache.
     */
    static final class Entry { JSONObject item, detail; String id, kind, view, type, diameterKey = "", haystack; double diameter = -1;
        String itemType = "", brand = "", coating = "", material = "";
        HashMap<String, String> specs = new HashMap<>();
        ArrayList<String> workMaterials = new ArrayList<>();
        /**
         * One {bottom, top, height} triple per shaft stage, filled only for tools.
         */
        ArrayList<double[]> stages = new ArrayList<>(); }
}
