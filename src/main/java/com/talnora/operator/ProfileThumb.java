package com.talnora.operator;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Small side outline of a part for list rows: an empty frame until bound geometry arrives, the
 * profile fitted to the view once it does, or a plain placeholder when it failed.
 */
final class ProfileThumb extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String key = "";
    private List<PartViewer.Part> parts = new ArrayList<>();
    private boolean failed;

    ProfileThumb(Activity activity) {
        super(activity);
        density = activity.getResources().getDisplayMetrics().density;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void bind(String value) {
        key = value;
        parts = new ArrayList<>();
        failed = false;
        invalidate();
    }

    String key() { return key; }

    void setGeometry(JSONObject geometry) {
        try {
            parts = PartViewer.parts(geometry);
            failed = false;
        } catch (Exception refused) {
            parts = new ArrayList<>();
            failed = true;
        }
        invalidate();
    }

    void setFailed() {
        parts = new ArrayList<>();
        failed = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight(), line = Math.max(1f, density);
        RectF frame = new RectF(line / 2f, line / 2f, width - line / 2f, height - line / 2f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(failed ? Ui.SURFACE_ALT : Ui.DRAW_PAPER);
        canvas.drawRoundRect(frame, 8 * density, 8 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line);
        paint.setColor(Ui.LINE);
        canvas.drawRoundRect(frame, 8 * density, 8 * density, paint);
        if (failed) {
            // A crossed square in the faint ink: nothing to draw for this row.
            float size = Math.min(width, height) * 0.22f;
            paint.setColor(Ui.INK_FAINT);
            paint.setStrokeWidth(2 * line);
            canvas.drawRect(width / 2f - size, height / 2f - size, width / 2f + size, height / 2f + size, paint);
            canvas.drawLine(width / 2f - size, height / 2f - size, width / 2f + size, height / 2f + size, paint);
            return;
        }
        if (parts.isEmpty()) return;
        float zMin = Float.MAX_VALUE, zMax = -Float.MAX_VALUE, rMax = 0f;
        for (PartViewer.Part part : parts)
            for (int i = 0; i < part.z.length; i++) {
                zMin = Math.min(zMin, part.z[i]);
                zMax = Math.max(zMax, part.z[i]);
                rMax = Math.max(rMax, part.r[i]);
            }
        float margin = 6 * density;
        float scale = Math.min((height - 2 * margin) / Math.max(zMax - zMin, 0.001f),
                (width - 2 * margin) / Math.max(2 * rMax, 0.001f));
        float axisX = width / 2f;
        float top = (height - (zMax - zMin) * scale) / 2f - zMin * scale;
        // Holders first, so the tools inside them paint over.
        for (PartViewer.Part part : parts) if (!part.tool) drawPart(canvas, part, axisX, top, scale);
        for (PartViewer.Part part : parts) if (part.tool) drawPart(canvas, part, axisX, top, scale);
    }

    /** Fills the mirrored half profile; a tool is split at cutStart into shank and cutter. */
    private void drawPart(Canvas canvas, PartViewer.Part part, float axisX, float top, float scale) {
        Path path = PartViewer.outlinePath(part, axisX, top, scale);
        paint.setStyle(Paint.Style.FILL);
        if (part.tool) {
            float cut = top + part.cutStart * scale;
            int save = canvas.save();
            canvas.clipRect(0, 0, getWidth(), cut);
            paint.setColor(Ui.DRAW_SHANK);
            canvas.drawPath(path, paint);
            canvas.restoreToCount(save);
            save = canvas.save();
            canvas.clipRect(0, cut, getWidth(), getHeight());
            paint.setColor(Ui.DRAW_CUTTER);
            canvas.drawPath(path, paint);
            canvas.restoreToCount(save);
        } else {
            paint.setColor(Ui.DRAW_HOLDER);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, density));
        paint.setColor(Ui.DRAW_OUTLINE);
        canvas.drawPath(path, paint);
    }
}
