/*
 * Builds a bottom-sheet form for requesting a tool or holder by its specifications, then sends it
 * to a basket as an "addLine" command. The chosen kind and type decide which spec inputs appear.
 * Each change of either calls rebuildSpecs, which clears and refills the specs container and the
 * fields map together. On save, the form is validated and turned into a JSON definition. If a STEP
 * file was picked, its bytes are uploaded before the command is sent, and the sheet closes and the
 * activity refreshes only after a successful result.
 */
package com.talnora.operator;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpecRequest {
    private final MainActivity m;
    private final String basketId;
    private final Sheet sheet;
    /**
     * kind is always one of the two labels "Takım" or "Tutucu" and is compared by string equality
     * everywhere. type is always an entry from the list that belongs to the current kind.
     */
    private String kind = "Takım", type = TOOL_TYPES[0][0], stepName = "";
    /**
     * step stays null until a STEP file is picked. The pickStep callback sets stepName and step
     * together.
     */
    private byte[] step;
    private final EditText name, quantity, notes;
    private final TextView typeView, stepInfo;
    private final LinearLayout specs;
    /**
     * Insertion order matches the order the inputs were added to specs. The map is keyed by label,
     * so a repeated label would overwrite an earlier entry while its view stayed on screen.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();

    /**
     * Only creates the widgets. They are attached to the sheet in build, so show calls the two in
     * that order.
     */
    private SpecRequest(MainActivity m, String basketId) {
        this.m = m;
        this.basketId = basketId;
        sheet = new Sheet(m, "İstenen özelliklerde talep", "Stok kaydı oluşturmaz");
        name = Ui.input(m, "", "", false);
        quantity = m.numberInput("1");
        notes = Ui.input(m, "", "", false);
        notes.setSingleLine(false);
        notes.setMinLines(2);
        typeView = Ui.choice(m, type, view -> chooseType());
        stepInfo = Ui.faint(m, "STEP eklenmedi.");
        specs = Ui.vertical(m);
    }

    /**
     * Any exception from construction or build is passed to m.error, so no half-built sheet is
     * shown.
     */
    static void show(MainActivity m, String basketId) {
        try { new SpecRequest(m, basketId).build(); }
        catch (Exception e) { m.error(e); }
    }

    private void build() {
        LinearLayout first = Ui.card(m);
        // A one-element array lets the click lambda reach the view it is passed to, before
        // kindView[0] has been assigned.
        TextView[] kindView = new TextView[1];
        kindView[0] = Ui.choice(m, kind, view -> new AlertDialog.Builder(m).setTitle("Talep türü")
                .setItems(new String[]{"Takım", "Tutucu"}, (di, which) -> {
                    kind = which == 0 ? "Takım" : "Tutucu";
                    kindView[0].setText(kind + "  ▾");
                    // Resetting type to the first entry of the new list keeps it valid. A holder
                    // type left over under the tool kind would match no TOOL_TYPES row and produce
                    // no spec inputs.
                    type = kind.equals("Takım") ? TOOL_TYPES[0][0] : HOLDER_TYPES[0];
                    typeView.setText(type + "  ▾");
                    rebuildSpecs();
                }).show());
        first.addView(Ui.field(m, "Talep türü", kindView[0]));
        first.addView(Ui.field(m, "İstenen parça adı *", name));
        first.addView(Ui.field(m, "Tür", typeView));
        sheet.add(first);

        LinearLayout spec = Ui.card(m);
        spec.addView(Ui.caption(m, "Teknik özellikler"));
        spec.addView(specs);
        sheet.add(spec);

        LinearLayout file = Ui.card(m);
        file.addView(Ui.caption(m, "STEP dosyası"));
        stepInfo.setPadding(0, m.dp(Ui.S1), 0, m.dp(Ui.S2));
        file.addView(stepInfo);
        file.addView(m.button("STEP dosyası ekle", Ui.Kind.SECONDARY, R.drawable.ic_file,
                () -> m.pickStep((n, b) -> {
                    stepName = n;
                    step = b;
                    stepInfo.setText("STEP: " + n);
                })), Ui.buttonParams(m));
        file.addView(Ui.field(m, "Adet", quantity));
        file.addView(Ui.field(m, "Notlar", notes));
        sheet.add(file);

        Button[] actions = {
                m.button("Vazgeç", Ui.Kind.SECONDARY, sheet::dismiss),
                m.button("Talebi sepete ekle", Ui.Kind.PRIMARY, R.drawable.ic_add, this::save)
        };
        sheet.add(Ui.buttonRow(m, actions));
        // Fills the spec card for the default kind and type before the sheet is first shown.
        rebuildSpecs();
        sheet.show();
    }

    private void chooseType() {
        // values is captured by the click lambda, so index i always refers to the list that was
        // displayed.
        String[] values = types();
        new AlertDialog.Builder(m).setTitle(kind.equals("Takım") ? "Takım türü" : "Tutucu türü")
                .setItems(values, (d, i) -> {
                    type = values[i];
                    typeView.setText(type + "  ▾");
                    rebuildSpecs();
                }).show();
    }

    /**
     * For holders, this returns the shared HOLDER_TYPES array itself. For tools, it builds a new
     * array from column 0, so out[0] is "Parmak freze".
     */
    private String[] types() {
        if (kind.equals("Tutucu")) return HOLDER_TYPES;
        String[] out = new String[TOOL_TYPES.length];
        for (int i = 0; i < out.length; i += 1) out[i] = TOOL_TYPES[i][0];
        return out;
    }

    /**
     * Column 1 is split on a literal pipe; the pipe is escaped because split takes a regex. For
     * example, "Matkap" gives five labels. An unmatched tool type yields an empty array, so only
     * the TOOL_EXTRA inputs remain.
     */
    private String[] specFields() {
        if (kind.equals("Tutucu")) return HOLDER_FIELDS;
        for (String[] item : TOOL_TYPES) if (item[0].equals(type)) return item[1].split("\\|");
        return new String[0];
    }

    private void rebuildSpecs() {
        specs.removeAllViews(); fields.clear();
        // Fields with a unit, a count or a ratio take numeric input
        for (String label : specFields()) addField(label, label.contains("(") || label.contains("sayısı") || label.contains("oranı"));
        // HOLDER_FIELDS already contains Marka and Kod, so the extras are added only for tools.
        // Adding them for holders would create duplicate map keys.
        if (kind.equals("Takım")) for (String extra : TOOL_EXTRA) addField(extra, false);
    }

    private void addField(String label, boolean number) {
        EditText input = Ui.input(m, "", "", false);
        // The decimal flag allows a decimal point to be typed. No signed flag is set.
        if (number) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        fields.put(label, input);
        specs.addView(Ui.field(m, label, input));
    }

    /**
     * A label with no input gives "", so definition can ask for Marka or Kod under either kind
     * without checking first.
     */
    private String value(String label) {
        EditText input = fields.get(label);
        return input == null ? "" : input.getText().toString().trim();
    }

    /**
     * True if any input is non-blank, including Marka or Kod.
     */
    private boolean defined() {
        for (EditText input : fields.values()) if (!input.getText().toString().trim().isEmpty()) return true;
        return false;
    }

    private JSONObject definition(String itemName) throws Exception {
        JSONObject out = new JSONObject().put("kind", kind).put("name", itemName)
                .put("custom", true);
        String noteText = notes.getText().toString().trim();
        if (kind.equals("Takım")) {
            JSONObject specs = new JSONObject();
            // Only the type's spec labels go into specs; Marka and Kod are stored separately.
            // Blank values are skipped. A comma becomes a dot, so "12,5" is stored as the string
            // "12.5".
            for (String label : specFields()) if (!value(label).isEmpty()) specs.put(label, value(label).replace(',', '.'));
            return out.put("tool", new JSONObject()
                    .put("type", type).put("name", itemName).put("variant", "Standart")
                    .put("brand", value("Marka")).put("code", value("Kod"))
                    .put("notes", noteText).put("specs", specs));
        }
        // Parses the clamping diameter through CamRequests.number, passing 0 and a label. A
        // negative result is rejected on the next line.
        double clamp = CamRequests.number(value("Bağlama çapı (mm)"), 0, "Bağlama çapı");
        if (clamp < 0) throw new Exception("Bağlama çapı 0'dan küçük olamaz.");
        // Holder definitions always carry an empty stages array.
        return out.put("holder", new JSONObject()
                .put("type", type).put("name", itemName)
                .put("connection", value("Bağlantı")).put("brand", value("Marka"))
                .put("code", value("Kod")).put("clampingDiameter", clamp)
                .put("notes", noteText).put("stages", new JSONArray()));
    }

    private void save() throws Exception {
        String itemName = name.getText().toString().trim();
        if (itemName.isEmpty()) throw new Exception("İstenen parça adını yazın.");
        // Names longer than 160 characters are rejected after trimming.
        if (itemName.length() > 160) throw new Exception("İstenen parçanın adını yazın.");
        // Quantity is parsed before the spec checks, so a bad quantity is reported first.
        int count = CamRequests.quantity(quantity.getText().toString());
        // At least one of the two must be present: a STEP file or one non-blank field.
        if (step == null && !defined()) throw new Exception("Teknik özellik tanımlayın veya STEP dosyası ekleyin.");
        // The lathe holder type needs a STEP file even when fields are filled.
        if (kind.equals("Tutucu") && type.equals("Kater (torna)") && step == null)
            throw new Exception("Torna katerleri yalnızca STEP ile eklenebilir.");
        // The definition is built here, before the background work, so every EditText is read now
        // and a clamp-diameter error stops the save before any upload.
        JSONObject definition = definition(itemName);
        JSONObject command = m.command("addLine")
                .put("basketId", basketId).put("quantity", count);
        // Local copies fix the file chosen at save time, even if a different file is picked while
        // the upload runs.
        byte[] attachment = step;
        String fileName = stepName;
        if (attachment != null) stepInfo.setText("STEP merkeze aktarılıyor…");
        // The first lambda performs the upload and the basket action. The second receives the
        // action's result.
        m.run(() -> {
            if (attachment != null) {
                JSONObject uploaded = m.api().upload(fileName, attachment);
                String id = Api.s(uploaded, "id");
                // An empty id stops the save before the basket command is sent, so no line is
                // added without its attachment.
                if (id.isEmpty()) throw new Exception("STEP eki merkeze kaydedilemedi.");
                definition.put("attachmentId", id);
            }
            // The definition is put on the command last so that attachmentId, when set, is
            // included.
            return m.api().action(command.put("definition", definition));
        }, value -> {
            sheet.dismiss();
            Toast.makeText(m, Api.s(value, "message"), Toast.LENGTH_LONG).show();
            m.refresh(true);
        });
    }

    /**
     * "Bağlama çapı (mm)" must match the label that definition reads exactly, or the clamp value
     * reads as blank.
     */
    private static final String[] HOLDER_FIELDS = {
            "Bağlantı", "Bağlama çapı (mm)", "Marka", "Kod"
    };
    private static final String[] TOOL_EXTRA = {"Marka", "Kod"};
    /**
     * Each row holds a type name followed by its pipe-separated spec labels. Labels containing
     * "(", "sayısı" or "oranı" become numeric inputs.
     */
    static final String[][] TOOL_TYPES = {
            {"Parmak freze", "Çap (mm)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)|Diş sayısı|Helis açısı (°)"},
            {"Kaba talaş frezesi", "Çap (mm)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)|Diş sayısı|Helis açısı (°)"},
            {"Küre freze", "Çap (mm)|Küre radyüsü (mm)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)|Diş sayısı"},
            {"Lolipop freze", "Çap (mm)|Küre radyüsü (mm)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)|Diş sayısı"},
            {"Köşe radyüslü freze", "Çap (mm)|Köşe radyüsü (mm)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)|Diş sayısı"},
            {"Kırlangıç freze", "Uç çapı (mm)|Koniklik açısı (°)|Uç radyüsü (mm)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"T kanal çakısı", "Baş çapı (mm)|Baş kalınlığı (mm)|Boyun çapı (mm)|Boyun boyu (mm)|Toplam boy (mm)|Sap çapı (mm)|Diş sayısı"},
            {"Standart barrel freze", "Çap (mm)|Profil radyüsü (mm)|Uç radyüsü (mm)|Profil merkez yüksekliği (mm)|Koniklik açısı (°)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Konik barrel freze", "Çap (mm)|Profil radyüsü (mm)|Uç radyüsü (mm)|Profil merkez yüksekliği (mm)|Koniklik açısı (°)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Teğetsel barrel freze", "Çap (mm)|Profil radyüsü (mm)|Uç radyüsü (mm)|Profil merkez yüksekliği (mm)|Koniklik açısı (°)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Lens freze", "Çap (mm)|Profil radyüsü (mm)|Uç radyüsü (mm)|Profil merkez yüksekliği (mm)|Koniklik açısı (°)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Diş frezesi", "Çap (mm)|Adım (mm)|Profil açısı (°)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Matkap", "Çap (mm)|Uç açısı (°)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Punta matkabı", "Çap (mm)|Uç açısı (°)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"U-drill", "Çap (mm)|Delme boyu (mm)|Toplam boy (mm)|Sap çapı (mm)|L/D oranı"},
            {"Havşa", "Çap (mm)|Pilot çapı (mm)|Açı (°)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Pah frezesi", "Çap (mm)|Diş dibi çapı (mm)|Açı (°)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Kılavuz", "Çap (mm)|Adım (mm)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Rayba", "Çap (mm)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Boring bar", "Çap (mm)|Kesici boy (mm)|Toplam boy (mm)|Sap çapı (mm)"},
            {"Dış tornalama", "Uç radyüsü (mm)|Uç açısı (°)|Kesici genişliği (mm)|Tutucu boyu (mm)|Yaklaşma açısı (°)"},
            {"İç tornalama", "Uç radyüsü (mm)|Uç açısı (°)|Kesici genişliği (mm)|Tutucu boyu (mm)|Yaklaşma açısı (°)"},
            {"Alın tornalama", "Uç radyüsü (mm)|Uç açısı (°)|Kesici genişliği (mm)|Tutucu boyu (mm)|Yaklaşma açısı (°)"},
            {"Dış kanal", "Uç radyüsü (mm)|Uç açısı (°)|Kesici genişliği (mm)|Tutucu boyu (mm)|Yaklaşma açısı (°)"},
            {"İç kanal", "Uç radyüsü (mm)|Uç açısı (°)|Kesici genişliği (mm)|Tutucu boyu (mm)|Yaklaşma açısı (°)"},
            {"Alın kanal", "Uç radyüsü (mm)|Uç açısı (°)|Kesici genişliği (mm)|Tutucu boyu (mm)|Yaklaşma açısı (°)"},
            {"Kesme takımı", "Uç radyüsü (mm)|Uç açısı (°)|Kesici genişliği (mm)|Tutucu boyu (mm)|Yaklaşma açısı (°)"},
            {"Dış diş çekme", "Uç radyüsü (mm)|Uç açısı (°)|Kesici genişliği (mm)|Tutucu boyu (mm)|Yaklaşma açısı (°)"},
            {"İç diş çekme", "Uç radyüsü (mm)|Uç açısı (°)|Kesici genişliği (mm)|Tutucu boyu (mm)|Yaklaşma açısı (°)"}
    };
    /**
     * save compares the last entry, "Kater (torna)", by exact string.
     */
    static final String[] HOLDER_TYPES = {
            "ER", "Shrink", "Hidrolik", "Weldon", "Kılavuz tutucusu",
            "Bilyalı tutucu", "Kater (torna)"
    };
}
