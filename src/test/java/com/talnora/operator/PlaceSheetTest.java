/*
 * Checks the placement sheet, where an operator reports the machine, tool number and on-machine
 * flag for each unit a basket still holds. The tests open it after receiving a batch, from a
 * delivery, from history and directly through PlaceSheet.placeAll. A save goes to the Center, and
 * the unit read back from the refreshed state has to show it. One test checks PlaceSheet.received
 * on a hand-built basket with no Center.
 */
package com.talnora.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceSheetTest extends CenterCase {
    /**
     * The first unit of the given line of a basket.
     */
    private static JSONObject unit(JSONObject basket, int line) {
        return Api.a(Api.a(basket, "lines").optJSONObject(line), "units").optJSONObject(0);
    }

    private static void chooseFirstMachine(View sheet) throws Exception {
        click(sheet, "Makine seçin  ▾");
        // The picker opens as an alert dialog, so it is polled until shown before its first entry,
        // DMU 50 in the seed, is chosen.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void receivingABatchOpensPlacementForWhatItNowHolds() throws Exception {
        MainActivity activity = login("mehmet");
        // The receive button is only present when the ready basket is open, so the basket is
        // opened first when it is missing.
        if (find(screen(activity), "Teslim aldım") == null) click(screen(activity), "Kalıp boşluğu ince");
        awaitRefresh(activity, () -> click(screen(activity), "Teslim aldım"));
        await(() -> dialogShows("A-3002 · T-1002 + H-2002"));
        View sheet = dialog();
        // The machine picker has to be at least as tall as the UI's standard control height.
        assertTrue(find(sheet, "Makine seçin  ▾").getHeight() >= Ui.dp(activity, Ui.CONTROL));
        chooseFirstMachine(sheet);
        // The tool number input is found by its placeholder text T12.
        input(sheet, "T12").setText("T5");
        ((Switch) find(sheet, "Makinede")).setChecked(true);
        awaitRefresh(activity, () -> click(sheet, "Kaydet"));
        JSONObject unit = unit(basket(activity, "b-hazir"), 0);
        assertEquals("DMU 50", Api.s(unit, "machine"));
        assertEquals("T5", Api.s(unit, "toolNumber"));
        assertTrue(Api.b(unit, "installed"));
        // Placing the only received unit takes the basket to the finished delivery status.
        assertEquals("Teslim tamamlandı", Api.s(basket(activity, "b-hazir"), "status"));
    }

    @Test
    public void aResourceIsTakenOffTheMachineFromItsDelivery() throws Exception {
        MainActivity activity = login("mehmet");
        if (find(screen(activity), "A-3001 · T-1001 + H-2001") == null) click(screen(activity), "Gövde frezeleme");
        click(screen(activity), "Konum bildir");
        ((Switch) find(dialog(), "Makinede")).setChecked(false);
        awaitRefresh(activity, () -> click(dialog(), "Kaydet"));
        JSONObject unit = unit(basket(activity, "b-teslim"), 0);
        assertEquals("DMU 50", Api.s(unit, "machine"));
        assertEquals(false, Api.b(unit, "installed"));
    }

    @Test
    public void aToolOnTheMachineNeedsAMachineAndTheSheetStays() throws Exception {
        MainActivity activity = login("mehmet");
        JSONObject basket = basket(activity, "b-teslim");
        // Only the local copy of the basket loses its machine before the sheet is opened on it.
        // Saving with the on-machine flag and no machine is refused with a toast, and the sheet
        // stays open.
        unit(basket, 0).put("machine", "");
        PlaceSheet.placeAll(activity, basket);
        click(dialog(), "Kaydet");
        await(() -> "Makinede olan takım için makine seçin.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(find(dialog(), "Kaydet") != null);
    }

    @Test
    public void fromHistoryListsOnlyWhatIsStillHeld() throws Exception {
        MainActivity activity = login("mehmet");
        click(screen(activity), "Geçmiş");
        click(screen(activity), "Cep boşaltma");
        click(screen(activity), "Makine / T no bildir");
        String sheet = texts(dialog());
        assertTrue(sheet.contains("T-1005 · Parmak freze Ø10 Z4"));
        assertTrue(!sheet.contains("T-1004"));
    }

    @Test
    public void receivedLeavesOutReturnedAndCancelledUnits() throws Exception {
        // Three units: the first was received with resources a and b, and a was returned; the
        // second is cancelled; the third has an empty receivedAt. Only b remains, so the result
        // holds one entry with id b.
        JSONObject basket = new JSONObject().put("lines", new JSONArray().put(new JSONObject().put("units", new JSONArray()
                .put(new JSONObject().put("receivedAt", "2026-12-01T10:00").put("resources", new JSONArray().put("a").put("b"))
                        .put("returnedResources", new JSONObject().put("a", "2026-12-02T10:00")))
                .put(new JSONObject().put("receivedAt", "2026-12-01T10:00").put("status", "İptal").put("resources", new JSONArray().put("c")))
                .put(new JSONObject().put("receivedAt", "").put("resources", new JSONArray().put("d"))))));
        assertEquals(1, PlaceSheet.received(basket).size());
        assertEquals("b", PlaceSheet.received(basket).get(0).resourceId);
    }
}
