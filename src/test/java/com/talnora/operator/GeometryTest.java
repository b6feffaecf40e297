/*
 * Checks that catalog thumbnails draw geometry fetched from the Center, that a refused shape draws
 * no cutter, and that an unknown record's lookup reports an error text. pixels() lays a view out
 * at a fixed 120 by 120 size, draws it into a bitmap and counts the pixels that exactly match one
 * color. The test compares those counts with thresholds.
 */
package com.talnora.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeometryTest extends CenterCase {
    private static int pixels(View view, int color) {
        // Exact measure specs and a layout at the origin make the drawing independent of any
        // parent. Only exact ARGB matches are counted, so blended edge pixels are not. The count
        // ranges from 0 to 14400.
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 120, 120);
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < 120; x++) for (int y = 0; y < 120; y++) if (bitmap.getPixel(x, y) == color) count++;
        return count;
    }

    @Test
    public void aCatalogRowThumbnailDrawsThePartFromTheCenter() throws Exception {
        MainActivity activity = login("ayse");
        // The thumbnail is bound before its data exists. Waiting for a second get of the same
        // record gives the load time to finish before the thumbnail is drawn.
        ProfileThumb thumb = activity.catalog().thumb(activity, "tool", "t-1001");
        JSONObject[] loaded = new JSONObject[1];
        activity.geometry().get("tool", "t-1001", (data, error) -> loaded[0] = data);
        await(() -> loaded[0] != null);
        assertEquals("tool/t-1001", thumb.key());
        assertTrue("cutter drawn", pixels(thumb, Ui.DRAW_CUTTER) > 50);
        assertTrue("shank drawn", pixels(thumb, Ui.DRAW_SHANK) > 50);
    }

    @Test
    public void aRefusedGeometryShowsFailed() throws Exception {
        MainActivity activity = launch();
        ProfileThumb thumb = new ProfileThumb(activity);
        thumb.bind("tool/x");
        // A single part whose profile is the two points (0,0) and (10,0), a flat line with no
        // area. The test expects no cutter pixel and more than 1000 of the 14400 pixels in the
        // alternate surface color.
        thumb.setGeometry(new JSONObject().put("parts", new JSONArray().put(new JSONObject()
                .put("profile", new JSONArray().put(new JSONArray().put(0).put(0)).put(new JSONArray().put(10).put(0))))));
        assertEquals(0, pixels(thumb, Ui.DRAW_CUTTER));
        assertTrue(pixels(thumb, Ui.SURFACE_ALT) > 1000);
    }

    @Test
    public void anUnknownRecordIsRememberedAsMissing() throws Exception {
        MainActivity activity = login("ayse");
        String[] message = new String[1];
        // yok is an id with no seeded record; the callback here keeps only the error text.
        activity.geometry().get("tool", "yok", (data, error) -> message[0] = error);
        await(() -> message[0] != null);
        assertEquals("Bu kayıt için geometri bulunamadı.", message[0]);
    }
}
