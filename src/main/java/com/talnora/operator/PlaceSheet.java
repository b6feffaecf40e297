package com.talnora.operator;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receiving a ready batch, and reporting the machine, T number and "Makinede" state of the units
 * an operator holds.
 */
final class PlaceSheet {
    private PlaceSheet() {}

    /** One received resource and the unit that carries it. */
    static final class Held {
        final JSONObject unit;
        final String resourceId;

        Held(JSONObject unit, String resourceId) {
            this.unit = unit;
            this.resourceId = resourceId;
        }
    }

    /** Resources of received, not cancelled units that have not been returned, in basket order. */
    static List<Held> received(JSONObject basket) {
        List<Held> result = new ArrayList<>();
        JSONArray lines = Api.a(basket, "lines");
        for (int l = 0; l < lines.length(); l++) {
            JSONArray units = Api.a(lines.optJSONObject(l), "units");
            for (int u = 0; u < units.length(); u++) {
                JSONObject unit = units.optJSONObject(u);
                if (unit == null || Api.s(unit, "receivedAt").isEmpty() || Api.s(unit, "status").equals("İptal")) continue;
                JSONArray resources = Api.a(unit, "resources");
                JSONObject returned = Api.o(unit, "returnedResources");
                for (int r = 0; r < resources.length(); r++)
                    if (!returned.has(resources.optString(r))) result.add(new Held(unit, resources.optString(r)));
            }
        }
        return result;
    }

    static void receiveAndPlace(MainActivity activity, String basketId, String batchId) throws Exception {
        JSONObject command = activity.command("receiveBatch").put("basketId", basketId).put("batchId", batchId);
        String path = "baskets/" + URLEncoder.encode(basketId, "UTF-8").replace("+", "%20");
        activity.run(() -> {
            activity.api().action(command);
            return activity.api().call("GET", path, null);
        }, basket -> {
            activity.refresh(true);
            placeAll(activity, basket);
        });
    }

    static void placeAll(MainActivity activity, JSONObject basket) {
        show(activity, basket, received(basket));
    }

    static void fromHistory(MainActivity activity, JSONObject basket) {
        placeAll(activity, basket);
    }

    static void single(MainActivity activity, JSONObject basket, JSONObject unit, String resourceId) {
        List<Held> one = new ArrayList<>();
        one.add(new Held(unit, resourceId));
        show(activity, basket, one);
    }

    /** The placement inputs of one unit. */
    private static final class Form {
        final String unitId;
        final String[] machine;
        final EditText toolNumber;
        final Switch installed;

        Form(String unitId, String[] machine, EditText toolNumber, Switch installed) {
            this.unitId = unitId;
            this.machine = machine;
            this.toolNumber = toolNumber;
            this.installed = installed;
        }
    }

    /** One form per unit: its resources, then machine, T number and the "Makinede" switch. */
    private static void show(MainActivity activity, JSONObject basket, List<Held> held) {
        if (held.isEmpty()) return;
        Sheet sheet = new Sheet(activity, "Makine / T no bildir", Api.s(basket, "name"));
        Map<JSONObject, List<String>> units = new LinkedHashMap<>();
        for (Held item : held) units.computeIfAbsent(item.unit, key -> new ArrayList<>()).add(item.resourceId);
        List<Form> forms = new ArrayList<>();
        for (Map.Entry<JSONObject, List<String>> entry : units.entrySet()) {
            JSONObject unit = entry.getKey();
            LinearLayout card = Ui.card(activity);
            for (String resourceId : entry.getValue()) {
                card.addView(Screens.itemRow(activity, activity.catalog().resourceView(resourceId), resourceId,
                        activity.resourceLabel(new JSONArray().put(resourceId)), Api.s(unit, "status"), 48, null));
            }
            Form form = new Form(Api.s(unit, "id"), new String[]{Api.s(unit, "machine")},
                    Ui.input(activity, "T12", Api.s(unit, "toolNumber"), false), new Switch(activity));
            form.installed.setText("Makinede");
            form.installed.setChecked(Api.b(unit, "installed"));
            card.addView(Ui.field(activity, "Makine",
                    activity.machineChoice(form.machine[0], false, value -> form.machine[0] = value)));
            card.addView(Ui.field(activity, "T no", form.toolNumber));
            card.addView(form.installed, Ui.fill());
            forms.add(form);
            sheet.add(card);
        }
        sheet.add(activity.button("Kaydet", Ui.Kind.PRIMARY, R.drawable.ic_check, () -> {
            List<JSONObject> placements = new ArrayList<>();
            for (Form form : forms) placements.add(activity.command("placeUnit").put("basketId", Api.s(basket, "id"))
                    .put("unitId", form.unitId).put("machine", form.machine[0])
                    .put("toolNumber", form.toolNumber.getText().toString().trim())
                    .put("installed", form.installed.isChecked()));
            activity.run(() -> {
                JSONObject answer = new JSONObject();
                for (JSONObject placement : placements) answer = activity.api().action(placement);
                return answer;
            }, answer -> {
                sheet.dismiss();
                activity.refresh(true);
            });
        }));
        sheet.show();
    }
}
