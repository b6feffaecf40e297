/*
 * Checks the role screens against the Center. For CAM: creating, emptying, filling, sending and
 * cancelling baskets, and accepting an offer. For the buyer: reporting a supply with a range
 * check. For the operator: the basket list. Dialogs are answered through their positive button,
 * and most actions wait for a new state before reading baskets by id.
 */
package com.talnora.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends CenterCase {
    /**
     * Presses the positive button of the latest alert dialog, then idles so its handler and any
     * toast run at once.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void camCreatesABasketThatBecomesTheCatalogTarget() throws Exception {
        MainActivity activity = login("ayse");
        click(screen(activity), "Yeni sepet");
        // The name dialog's input is found by its empty hint.
        input(dialog(), "").setText("Yeni kalıp");
        awaitRefresh(activity, ScreensTest::confirm);
        JSONArray baskets = Api.a(activity.state, "baskets");
        JSONObject created = baskets.optJSONObject(baskets.length() - 1);
        assertEquals("Yeni kalıp", Api.s(created, "name"));
        assertEquals("Taslak", Api.s(created, "status"));
        // A new basket goes to the seeded operator, u-op, and becomes the catalog's target for
        // adding records.
        assertEquals("u-op", Api.s(created, "recipientId"));
        assertEquals(Api.s(created, "id"), activity.catalog().basketId);
    }

    @Test
    public void aBasketWithoutANameIsNotSent() throws Exception {
        MainActivity activity = login("ayse");
        // The basket count is taken first, so the refresh below must still show the same number,
        // since the empty name was never sent.
        int before = Api.a(activity.state, "baskets").length();
        click(screen(activity), "Yeni sepet");
        confirm();
        assertEquals("Sepet adını yazın.", ShadowToast.getTextOfLatestToast());
        activity.refresh(true);
        await(() -> Api.a(activity.state, "baskets").length() == before);
    }

    @Test
    public void aDraftIsSentAndItsLineCanBeRemovedBefore() throws Exception {
        MainActivity activity = login("ayse");
        // The seeded draft has one line, so removing it leaves the basket empty, and the send
        // button disappears.
        awaitRefresh(activity, () -> click(screen(activity), "Kalemi çıkar"));
        assertEquals(0, Api.a(basket(activity, "b-taslak"), "lines").length());
        assertNull("An empty draft offers no send", find(screen(activity), "Sepeti gönder"));
        activity.catalog().basketId = "b-taslak";
        // A line is added through a direct command instead of the catalog, to make the draft
        // sendable again.
        JSONObject line = activity.command("addLine").put("basketId", "b-taslak").put("resourceId", "t-1003").put("quantity", 2);
        awaitRefresh(activity, () -> activity.action(line));
        awaitRefresh(activity, () -> click(screen(activity), "Sepeti gönder"));
        assertEquals("Gönderildi", Api.s(basket(activity, "b-taslak"), "status"));
    }

    @Test
    public void acceptingAnAlternativeAnswersTheOffer() throws Exception {
        MainActivity activity = login("ayse");
        // The seed holds one pending offer; accepting it through the confirmation drops the count
        // to zero.
        assertEquals(1, activity.pendingOffers());
        click(screen(activity), "Kabul et");
        awaitRefresh(activity, ScreensTest::confirm);
        JSONObject offer = Api.a(Api.a(basket(activity, "b-gonderildi"), "lines").optJSONObject(0), "offers").optJSONObject(0);
        assertEquals("Kabul edildi", Api.s(offer, "status"));
        assertEquals(0, activity.pendingOffers());
    }

    @Test
    public void cancellingTheRemainingNeedOfAnUnpreparedBasketCancelsIt() throws Exception {
        MainActivity activity = login("ayse");
        JSONObject cancel = activity.command("cancelBasket").put("basketId", "b-gonderildi");
        awaitRefresh(activity, () -> activity.action(cancel));
        JSONObject basket = basket(activity, "b-gonderildi");
        assertEquals("İptal edildi", Api.s(basket, "status"));
        assertTrue(MainActivity.closedBasket(basket));
        // Cancelling the unmet need marks the basket closed and records 2 cancelled units on its
        // first line.
        assertEquals(2, Api.n(Api.a(basket, "lines").optJSONObject(0), "cancelled"));
    }

    @Test
    public void buyerReportsASupplyAndTheRangeIsChecked() throws Exception {
        MainActivity activity = login("zeynep");
        click(screen(activity), "Tedarik bildir (kalan 3)");
        // The supply has 3 left, so 4 is out of the range 1 to 3 and is refused with a toast. The
        // second dialog is then confirmed without typing.
        input(dialog(), "").setText("4");
        confirm();
        assertEquals("Adet 1 ile 3 arasında olmalı.", ShadowToast.getTextOfLatestToast());
        click(screen(activity), "Tedarik bildir (kalan 3)");
        awaitRefresh(activity, ScreensTest::confirm);
        assertEquals(0, activity.purchases(false).length());
        assertEquals("Tamamlandı", Api.s(activity.purchases(true).optJSONObject(0), "status"));
    }

    @Test
    public void operatorSeesReadyBatchesAndTheWorkshopState() throws Exception {
        MainActivity activity = login("mehmet");
        JSONArray listed = Screens.operatorBaskets(activity);
        // The operator's list ends with a closed basket that still holds a tool.
        assertEquals("The closed basket still holding a tool is listed", "b-kapandi", Api.s(listed.optJSONObject(listed.length() - 1), "id"));
        click(screen(activity), "Cep boşaltma");
        String text = texts(screen(activity));
        assertTrue(text.contains("Atölyede"));
        assertTrue(text.contains("Mazak VCN-530C · T7 · Makinede"));
        assertTrue(text.contains("Teslime hazır"));
    }
}
