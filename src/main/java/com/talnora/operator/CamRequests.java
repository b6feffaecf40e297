/*
 * Helpers shared by request-building screens. pickDraft chooses which of the current user's
 * "Taslak" baskets receives a line. It prefers the requested basket, then a sole draft, and
 * otherwise asks in a dialog. number and quantity parse form text and throw exceptions carrying
 * user-facing messages.
 */
package com.talnora.operator;

import android.app.AlertDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class CamRequests {
    private CamRequests() {}

    static void pickDraft(MainActivity activity, String basketId, MainActivity.Picked result) throws Exception {
        String me = Api.s(Api.o(activity.state, "me"), "id");
        JSONArray items = activity.baskets(false);
        ArrayList<JSONObject> drafts = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Only baskets owned by the current user with status "Taslak" count as drafts.
            if (item != null && me.equals(Api.s(item, "ownerId")) && Api.s(item, "status").equals("Taslak")) drafts.add(item);
        }
        if (drafts.isEmpty()) throw new Exception("Önce Sepetler bölümünden yeni sepet oluşturun.");
        // The requested basket wins when it is among the drafts, so no dialog is shown.
        for (JSONObject draft : drafts) if (Api.s(draft, "id").equals(basketId)) { result.run(basketId); return; }
        if (drafts.size() == 1) { result.run(Api.s(drafts.get(0), "id")); return; }
        String[] names = new String[drafts.size()];
        for (int i = 0; i < names.length; i++) names[i] = Api.s(drafts.get(i), "name");
        // Picking a name passes that draft's id to result. "Vazgeç" just closes the dialog without
        // calling result.
        new AlertDialog.Builder(activity).setTitle("Hangi sepete eklensin?")
                .setItems(names, (dialog, index) -> result.run(Api.s(drafts.get(index), "id")))
                .setNegativeButton("Vazgeç", null).show();
    }

    /**
     * A comma is accepted as the decimal separator, so "1,5" gives 1.5. Null or blank text returns
     * fallback. Text such as "NaN" or "Infinity" parses without error, so the explicit check is
     * what rejects it.
     */
    static double number(String raw, double fallback, String label) throws Exception {
        String value = raw == null ? "" : raw.trim().replace(',', '.');
        if (value.isEmpty()) return fallback;
        try {
            double result = Double.parseDouble(value);
            if (Double.isNaN(result) || Double.isInfinite(result)) throw new NumberFormatException();
            return result;
        } catch (NumberFormatException e) {
            throw new Exception(label + " geçerli bir sayı olmalı.");
        }
    }

    /**
     * Accepts whole numbers from 1 to 1000 only. Out-of-range values such as "0", and non-integers
     * such as "2.5", end at the same exception.
     */
    static int quantity(String raw) throws Exception {
        try {
            int value = Integer.parseInt(raw.trim());
            if (value >= 1 && value <= 1000) return value;
        } catch (NumberFormatException ignored) {
        }
        throw new Exception("Adet 1 ile 1000 arasında olmalı.");
    }
}
