/*
 * Checks the history screen's lists and search for an operator and a buyer, and the catalog's
 * search narrowing and per-kind tab counts. The logins come from the Center's seed data. The
 * listed names and counts are fixed by that seed.
 */
package com.talnora.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryCatalogTest extends CenterCase {
    @After
    public void clearSearch() { HistoryScreen.query = ""; }

    @Test
    public void historyListsClosedBasketsAndReturnedToolsAndSearches() throws Exception {
        MainActivity activity = login("mehmet");
        click(screen(activity), "Geçmiş");
        String text = texts(screen(activity));
        assertTrue(text.contains("Cep boşaltma"));
        assertTrue(text.contains("Takımhaneye dönen takımlar"));
        assertTrue(text.contains("T-1004 · Boyunlu parmak freze Ø12"));
        input(screen(activity), "Seri, sepet, kişi veya sonuç ara…").setText("yok-böyle-bir-şey");
        // Setting the text alone does not search here; the IME search action sends the query, and
        // the nonsense text is meant to match nothing.
        input(screen(activity), "Seri, sepet, kişi veya sonuç ara…").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(texts(screen(activity)).contains("Aramayla eşleşen kayıt yok."));
    }

    @Test
    public void buyerHistoryShowsFinishedPurchasesAndTheirBaskets() throws Exception {
        MainActivity activity = login("zeynep");
        click(screen(activity), "Geçmiş");
        String text = texts(screen(activity));
        assertTrue(text.contains("Tamamlanan tedarik işlemleri"));
        assertTrue(text.contains("Kapanan sepetler"));
        assertTrue(text.contains("Cep boşaltma"));
    }

    @Test
    public void catalogSearchNarrowsTheListAndTabsCountEachKind() throws Exception {
        MainActivity activity = login("ayse");
        click(screen(activity), "Katalog");
        input(screen(activity), "Seri, takım adı ya da özellik ara").setText("küre");
        // Advancing the looper clock by 300 ms lets a delayed catalog search run before the counts
        // are read. Searching küre leaves one tool.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(texts(screen(activity)).contains("Takımlar (1)"));
        assertTrue(texts(screen(activity)).contains("1 kayıt"));
        // After the search is cleared, the holder tab's label carries its full count of 3, which
        // click has to match exactly.
        click(screen(activity), "Temizle");
        click(screen(activity), "Tutucular (3)");
        assertEquals("Tutucu", activity.catalog().kind);
        assertTrue(texts(screen(activity)).contains("HSK-A63 Hidrolik Ø12"));
    }
}
