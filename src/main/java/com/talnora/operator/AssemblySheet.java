/*
 * Shows a modal sheet for building a tool-and-holder assembly and adding it to the basket given by
 * basketId. The user picks a tool and a holder from the activity's library, enters placement
 * geometry and a quantity, then save sends an "addLine" command. Each choice is stored as an id
 * and label pair. The picker click handlers write these pairs, the automatic name fill reads them,
 * and save checks them. Each picker is a second, searchable sheet whose list is rebuilt on every
 * keystroke. A successful save closes the sheet and refreshes the activity.
 */
package com.talnora.operator;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssemblySheet {
    /**
     * Cap on rows drawn by one picker render. Further matches are not shown, so the user must
     * narrow the search to reach them.
     */
    private static final int LIST_LIMIT = 60;

    private final MainActivity activity;
    private final String basketId;
    private final Sheet sheet;
    private final EditText name, insertion, x, y, z, rotation, quantity;
    /**
     * Slot 0 holds the selected id and slot 1 its display label. An empty id means nothing is
     * chosen yet, which save rejects. The arrays let pick's click lambdas write the selection back
     * into this object.
     */
    private final String[] tool = {"", ""};
    private final String[] holder = {"", ""};
    /**
     * Set in build rather than the constructor. The choice lambdas read these fields only when
     * clicked, and by then the assignment has finished.
     */
    private TextView toolView, holderView;

    /**
     * Creates every input with its default: insertion 20, X/Y/Z and rotation 0, quantity 1.
     * Nothing is visible until build runs.
     */
    private AssemblySheet(MainActivity activity, String basketId) {
        this.activity = activity; this.basketId = basketId;
        this.sheet = new Sheet(activity, "Montaj hazırla", "Takım ve tutucuyu birleştirip sepete ekleyin");
        name = Ui.input(activity, "", "", false);
        insertion = decimal("20"); x = decimal("0"); y = decimal("0"); z = decimal("0");
        rotation = decimal("0"); quantity = activity.numberInput("1");
    }

    /**
     * Any exception from construction or layout is passed to activity.error instead of reaching
     * the caller.
     */
    static void show(MainActivity activity, String basketId) {
        try { new AssemblySheet(activity, basketId).build(); } catch (Exception e) { activity.error(e); }
    }

    private EditText decimal(String value) {
        EditText input = Ui.input(activity, "", value, false);
        // The signed decimal keyboard lets negative offsets and fractional values be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        return input;
    }

    private void build() {
        LinearLayout parts = Ui.card(activity);
        parts.addView(Ui.field(activity, "Montaj adı", name));
        toolView = Ui.choice(activity, "Takım seçin", view -> pick("Takım", tool, toolView));
        holderView = Ui.choice(activity, "Tutucu seçin", view -> pick("Tutucu", holder, holderView));
        parts.addView(Ui.field(activity, "Takım", toolView));
        parts.addView(Ui.field(activity, "Tutucu", holderView));
        sheet.add(parts);

        LinearLayout geometry = Ui.card(activity);
        geometry.addView(Ui.caption(activity, "Ölçüler"));
        geometry.addView(Ui.faint(activity, "Torna elmasında X/Y/Z ve dönüşle kater yatağındaki konumu ayarlayın."));
        geometry.addView(Ui.field(activity, "Sap giriş boyu (mm)", insertion));
        geometry.addView(Ui.field(activity, "X (mm)", x));
        geometry.addView(Ui.field(activity, "Y (mm)", y));
        geometry.addView(Ui.field(activity, "Z (mm)", z));
        geometry.addView(Ui.field(activity, "Dönüş (°)", rotation));
        geometry.addView(Ui.field(activity, "Montaj adedi", quantity));
        sheet.add(geometry);
        Button cancel = activity.button("Vazgeç", Ui.Kind.SECONDARY, sheet::dismiss);
        Button add = activity.button("Sepete ekle", Ui.Kind.PRIMARY, R.drawable.ic_add, this::save);
        sheet.add(Ui.buttonRow(activity, new Button[]{cancel, add}));
        sheet.show();
    }

    /**
     * Collects catalog entries whose normalized "kind" equals the requested kind. The legacy
     * "tools"/"holders" arrays are read only when that pass finds nothing, even if the catalog
     * holds entries of the other kind. Any kind other than "Takım" falls back to "holders".
     */
    private ArrayList<JSONObject> items(String kind) {
        ArrayList<JSONObject> result = new ArrayList<>();
        JSONArray catalog = Api.a(activity.library, "catalog");
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item != null && normalize(Api.s(item, "kind")).equals(kind)) result.add(item);
        }
        if (!result.isEmpty()) return result;
        JSONArray legacy = Api.a(activity.library, kind.equals("Takım") ? "tools" : "holders");
        for (int i = 0; i < legacy.length(); i++) if (legacy.optJSONObject(i) != null) result.add(legacy.optJSONObject(i));
        return result;
    }

    /**
     * Maps the accepted spellings to the canonical kind after trimming and lower-casing with
     * Ui.TR. For example, " Holder " becomes "Tutucu". Unrecognised values give "", so the item
     * matches neither kind.
     */
    private static String normalize(String value) {
        switch (value.trim().toLowerCase(Ui.TR)) {
            case "takım": case "takim": case "tool": return "Takım";
            case "tutucu": case "holder": return "Tutucu";
            default: return "";
        }
    }

    private static String label(JSONObject item) {
        // This text is the row label, the search haystack and the stored selected[1].
        return Screens.join(Api.s(item, "serial"), Api.s(item, "name"), Api.s(item, "type"), Api.s(item, "status"));
    }

    private void pick(String kind, String[] selected, TextView target) {
        // Matches are loaded once when the picker opens. Typing only filters this list and never
        // reloads it.
        ArrayList<JSONObject> matches = items(kind);
        Sheet picker = new Sheet(activity, kind.equals("Takım") ? "Takım seç" : "Tutucu seç", matches.size() + " kayıt");
        EditText search = Ui.input(activity, "Seri, ad veya tür ara…", "", false);
        Ui.leading(search, R.drawable.ic_search);
        LinearLayout list = Ui.vertical(activity);
        picker.add(search); picker.add(list);
        // Clears the list and redraws the rows whose label contains the query. The counter is
        // incremented before the limit check, so the 61st match breaks out of the loop. For
        // example, 75 matches with an empty query draw 60 rows. The empty-state message appears
        // only when nothing matched.
        Runnable render = () -> {
            list.removeAllViews();
            String query = search.getText().toString().trim().toLowerCase(Ui.TR);
            int shown = 0;
            for (JSONObject item : matches) {
                String option = label(item);
                if (!query.isEmpty() && !option.toLowerCase(Ui.TR).contains(query)) continue;
                if (++shown > LIST_LIMIT) break;
                TextView row = Ui.body(activity, option);
                row.setPadding(activity.dp(Ui.S3), activity.dp(Ui.S3), activity.dp(Ui.S3), activity.dp(Ui.S3));
                row.setBackground(Ui.pressable(activity)); row.setClickable(true);
                row.setOnClickListener(view -> {
                    selected[0] = Api.s(item, "id"); selected[1] = option;
                    target.setText(option + "  ▾");
                    // The name is filled in only while the name field is blank and both parts are
                    // chosen, so a typed name is never overwritten. Plain names are looked up by
                    // id because the stored label is the composite label, and " · " in the joined
                    // text becomes " + ".
                    if (name.getText().toString().trim().isEmpty() && !tool[0].isEmpty() && !holder[0].isEmpty()) {
                        name.setText(Screens.join(nameOf(tool[0]), nameOf(holder[0])).replace(" · ", " + "));
                    }
                    picker.dismiss();
                });
                list.addView(row);
            }
            if (shown == 0) list.addView(Ui.empty(activity, "Kayıt bulunamadı.", R.drawable.ic_search));
        };
        // Only afterTextChanged does work: it redraws the list after every edit.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable value) { render.run(); }
        });
        render.run(); picker.show();
    }

    /**
     * Searches tools and then holders, rebuilding both lists on each call. Returns "" when the id
     * is not found.
     */
    private String nameOf(String id) {
        for (String kind : new String[]{"Takım", "Tutucu"}) for (JSONObject item : items(kind)) {
            if (id.equals(Api.s(item, "id"))) return Api.s(item, "name");
        }
        return "";
    }

    /**
     * Validation failures throw with a user-facing message, and nothing is sent. Blank number
     * fields fall back to their defaults.
     */
    private void save() throws Exception {
        String title = name.getText().toString().trim();
        if (title.isEmpty() || tool[0].isEmpty() || holder[0].isEmpty()) throw new Exception("Montaj adı, takım ve tutucu gerekli.");
        double insertionValue = CamRequests.number(insertion.getText().toString(), 20, "Sap giriş boyu");
        double xValue = CamRequests.number(x.getText().toString(), 0, "X");
        double yValue = CamRequests.number(y.getText().toString(), 0, "Y");
        double zValue = CamRequests.number(z.getText().toString(), 0, "Z");
        double rotationValue = CamRequests.number(rotation.getText().toString(), 0, "Dönüş");
        // Position limits are ±10000 on each axis and rotation is limited to ±360. Insertion
        // length is not range-checked here.
        if (Math.abs(xValue) > 10000 || Math.abs(yValue) > 10000 || Math.abs(zValue) > 10000 || Math.abs(rotationValue) > 360) {
            throw new Exception("Montaj konum/dönüş ölçüleri sınır dışında.");
        }
        int count = CamRequests.quantity(quantity.getText().toString());
        // The assembly id is a random UUID with its dashes removed, giving 32 hex characters.
        JSONObject assembly = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", ""))
                .put("name", title).put("toolId", tool[0]).put("holderId", holder[0])
                .put("insertion", insertionValue).put("x", xValue).put("y", yValue).put("z", zValue).put("rotation", rotationValue);
        JSONObject request = activity.command("addLine").put("basketId", basketId)
                .put("definition", new JSONObject().put("assembly", assembly)).put("quantity", count);
        // On success the sheet closes, the server's "message" is toasted and the activity
        // refreshes.
        activity.action(request, payload -> { sheet.dismiss(); Toast.makeText(activity, Api.s(payload, "message"), Toast.LENGTH_LONG).show(); activity.refresh(true); });
    }
}
