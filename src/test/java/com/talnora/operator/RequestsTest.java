/*
 * Checks the two CAM requests that do not point at a catalog record: a part described by specs,
 * with an optional STEP file, and an assembly of a tool and a holder. The sheets are filled
 * through their fields and pickers. The test then reads the last line of the draft basket from the
 * refreshed state.
 */
package com.talnora.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The CAM requests that are not catalog records: a part by its specs, and an assembly. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends CenterCase {
    /** The input under a field's caption. */
    private static EditText field(View root, String label) {
        // The input is taken to be the caption's sibling at index 1 in the same parent; a
        // different layout makes the cast fail or picks a different view.
        return (EditText) ((ViewGroup) find(root, label).getParent()).getChildAt(1);
    }

    private static JSONObject lastLine(MainActivity activity) {
        JSONArray lines = Api.a(basket(activity, "b-taslak"), "lines");
        // Added lines go to the end, so the last line of the draft is the one just requested.
        return lines.optJSONObject(lines.length() - 1);
    }

    @Test
    public void aSpecRequestWithAStepFileIsAddedToTheDraft() throws Exception {
        MainActivity activity = login("ayse");
        click(screen(activity), "İstenen özelliklerde talep");
        View sheet = dialog();
        field(sheet, "İstenen parça adı *").setText("Özel form frezesi");
        // The diameter is typed with a decimal comma, 6,5, and the stored spec reads 6.5.
        field(sheet, "Çap (mm)").setText("6,5");
        click(sheet, "STEP dosyası ekle");
        File step = File.createTempFile("parca", ".step");
        Files.write(step.toPath(), "ISO-10303-21;".getBytes());
        Intent chosen = new Intent().setData(Uri.fromFile(step));
        // The sheet starts an activity to pick a file. Feeding a temp file with a STEP header back
        // as its OK result stands in for the picker.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, chosen);
        // The sheet names the attachment model.step, whatever the temp file is called.
        await(() -> texts(sheet).contains("STEP: model.step"));
        awaitRefresh(activity, () -> click(sheet, "Talebi sepete ekle"));
        JSONObject definition = Api.o(lastLine(activity), "definition");
        assertEquals("Özel form frezesi", Api.s(definition, "name"));
        assertEquals("6.5", Api.o(Api.o(definition, "tool"), "specs").optString("Çap (mm)"));
        assertTrue(Api.s(definition, "attachmentId").startsWith("f-"));
    }

    @Test
    public void aTurningHolderNeedsAStepFile() throws Exception {
        MainActivity activity = login("ayse");
        SpecRequest.show(activity, "b-taslak");
        View sheet = dialog();
        click(sheet, "Takım  ▾");
        // Picker entry 1 for the kind and entry 6 for the holder type give the combination that is
        // refused without a STEP file, with the toast checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(sheet, "ER  ▾");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        field(sheet, "İstenen parça adı *").setText("Kater");
        field(sheet, "Bağlantı").setText("VDI 30");
        click(sheet, "Talebi sepete ekle");
        assertEquals("Torna katerleri yalnızca STEP ile eklenebilir.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssemblyIsAddedAndCanBeViewed() throws Exception {
        MainActivity activity = login("ayse");
        click(screen(activity), "Montaj hazırla");
        View sheet = dialog();
        click(sheet, "Takım seçin  ▾");
        // dialog() now returns the picker on top of the sheet, while the sheet stays reachable
        // through its saved view.
        click(dialog(), "T-1001 · Parmak freze Ø10 Z4 · Parmak freze · Takımhanede");
        click(sheet, "Tutucu seçin  ▾");
        click(dialog(), "H-2001 · HSK-A63 ER32 pens tutucu · ER · Takımhanede");
        // The assembly name is filled in from the tool name and the holder name joined by a plus
        // sign.
        assertEquals("Parmak freze Ø10 Z4 + HSK-A63 ER32 pens tutucu", field(sheet, "Montaj adı").getText().toString());
        awaitRefresh(activity, () -> click(sheet, "Sepete ekle"));
        JSONObject assembly = Api.o(Api.o(lastLine(activity), "definition"), "assembly");
        assertEquals("t-1001", Api.s(assembly, "toolId"));
        JSONObject[] geometry = new JSONObject[1];
        activity.geometry().get("assembly", Api.s(assembly, "id"), (data, error) -> geometry[0] = data);
        await(() -> geometry[0] != null);
        // The assembly's geometry comes back with two parts, one for the tool and one for the
        // holder.
        assertEquals(2, PartViewer.parts(geometry[0]).size());
    }
}
