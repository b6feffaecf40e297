/*
 * Checks sign-in, sign-out, session and connection failures, role switching, notification removal
 * and adding a catalog record, all by driving MainActivity against the Center. Most tests log in
 * through CenterCase.login and then assert on the activity's fields, the Api's stored values,
 * recorded service starts and stops, or toasts. Robolectric records the service intents the
 * activity sends, so the notice service can be checked without running it.
 */
package com.talnora.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends CenterCase {
    @Test
    public void loginOpensTheRolesSectionsAndStartsNotices() throws Exception {
        MainActivity activity = login("mehmet");
        // The first screen can render before its notice text arrives, so this waits for it.
        await(() -> texts(screen(activity)).contains("Kalıp boşluğu ince"));
        assertEquals("Operatör", activity.role);
        assertEquals("Teslimler", activity.section);
        assertNotNull(find(screen(activity), "Katalog"));
        assertNotNull(find(screen(activity), "Geçmiş"));
        assertFalse(activity.api().secure("token").isEmpty());
        // Robolectric records started services instead of running them; this takes the first
        // recorded start.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NoticeService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefusedOnTheLoginScreen() throws Exception {
        MainActivity activity = launch();
        connect(screen(activity));
        input(screen(activity), "Kullanıcı adı").setText("mehmet");
        input(screen(activity), "Şifre").setText("yanlis");
        click(screen(activity), "Giriş yap");
        await(() -> "Kullanıcı adı veya şifre hatalı.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.api().secure("token").isEmpty());
        // A refused login leaves no token and never loads a state.
        assertEquals(null, activity.state);
    }

    @Test
    public void theManualConnectionCanBeDroppedForDiscovery() throws Exception {
        MainActivity activity = launch();
        connect(screen(activity));
        assertTrue(texts(screen(activity)).contains("Elle seçilen merkez: http://127.0.0.1:" + port));
        // Dropping the manual address switches the Api back to finding the Center on the local
        // network, and the screen says so.
        click(screen(activity), "Otomatik bul");
        assertFalse(activity.api().isManualConnection());
        assertTrue(texts(screen(activity)).contains("Merkez yerel ağda otomatik aranır."));
    }

    @Test
    public void everySectionOfEachRoleRenders() throws Exception {
        // Each row holds a login, the section to show, and a text that section must contain.
        String[][] expected = {
                {"ayse", "Sepetler", "Flanş delikleri"}, {"zeynep", "Tedarikler", "Karbür matkap Ø8,5"},
                {"hasan", "Geçmiş", "Cep boşaltma"}};
        for (String[] row : expected) {
            MainActivity activity = login(row[0]);
            // The role's opening section is clicked only when it is not already shown, since the
            // label may not be a clickable target otherwise.
            if (!activity.section.equals(row[1])) click(screen(activity), row[1]);
            await(() -> texts(screen(activity)).contains(row[2]));
            click(screen(activity), "Katalog");
            // Every role sees the same catalog, with six tools in the seed.
            assertTrue(texts(screen(activity)).contains("Takımlar (6)"));
            click(screen(activity), "Geçmiş");
            assertNotNull(find(screen(activity), "Geçmiş"));
            click(screen(activity), "Çıkış");
            // Each round launches its own activity, so this one is torn down here. Clearing
            // controller keeps stopCenter from destroying it again; the next login sets a new one.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void switchingRoleShowsTheOtherRolesSectionsAndIsKept() throws Exception {
        MainActivity activity = login("emre");
        assertEquals("Operatör", activity.role);
        // Clicking the role label opens a chooser. Item 1 picks the second role, CAM, which opens
        // Sepetler and is stored as a plain value.
        click(screen(activity), "Operatör");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        await(() -> "Sepetler".equals(activity.section));
        assertEquals("CAM", activity.api().plain("role"));
        assertNotNull(find(screen(activity), "Yeni sepet"));
    }

    @Test
    public void signingOutForgetsTheTokenButARememberedUserName() throws Exception {
        MainActivity activity = launch();
        ((CheckBox) find(screen(activity), "Kullanıcı adını hatırla")).setChecked(true);
        login(activity, "mehmet");
        click(screen(activity), "Çıkış");
        assertTrue(activity.api().secure("token").isEmpty());
        // Sign-out stops a service, which Robolectric records.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertEquals("mehmet", input(screen(activity), "Kullanıcı adı").getText().toString());
    }

    @Test
    public void anEndedSessionReturnsToLogin() throws Exception {
        MainActivity activity = login("mehmet");
        // Replacing the token with a stale value makes the next refresh fail, so the activity
        // falls back to the login screen with an ended-session message.
        activity.api().secure("token", "eski-oturum");
        activity.refresh(true);
        await(() -> find(screen(activity), "Giriş yap") != null);
        assertTrue(texts(screen(activity)).contains("Oturum sona erdi"));
    }

    @Test
    public void anUnreachableCenterShowsFailureWithRetry() throws Exception {
        MainActivity activity = login("mehmet");
        center.stop();
        // Clearing state as well as stopping the Center leaves the refresh nothing to show but the
        // failure view and its retry button.
        activity.state = null;
        activity.refresh(true);
        await(() -> texts(screen(activity)).contains("Merkeze ulaşılamadı"));
        assertNotNull(find(screen(activity), "Yeniden dene"));
    }

    @Test
    public void notificationsCanBeRemoved() throws Exception {
        MainActivity activity = login("mehmet");
        click(screen(activity), "Okunmamış bildirim");
        assertTrue(texts(dialog()).contains("Kalıp boşluğu ince sepeti teslime hazır."));
        // The delete button sits in the notification dialog, and the removal has to bring a new
        // state before the list is counted.
        awaitRefresh(activity, () -> click(dialog(), "Sil"));
        assertEquals(0, Api.a(activity.state, "notifications").length());
    }

    @Test
    public void catalogAddsARecordToTheDraftBasket() throws Exception {
        MainActivity activity = login("ayse");
        click(screen(activity), "Katalog");
        click(screen(activity), "Küre freze Ø6");
        awaitRefresh(activity, () -> click(dialog(), "Sepete ekle"));
        // The seeded draft holds one line, so adding a record makes it two.
        assertEquals(2, Api.a(basket(activity, "b-taslak"), "lines").length());
        assertEquals("Kalem sepete eklendi.", ShadowToast.getTextOfLatestToast());
    }
}
