/*
 * Parses a geometry JSON object into revolved parts and dimension records, then draws them either
 * as a 2D engineering drawing or as a shaded 3D view. setGeometry builds the part list, the z and
 * radius bounds, the dimension list and a ShadedMesh, then resets the view, and onDraw picks
 * drawTwoD or drawThreeD from the threeD flag. The 2D path computes a scale and axis origin, draws
 * holders before tools with dashed hidden lines, and packs dimension columns while trying to keep
 * labels apart. Touch handling writes the zoom, pan, yaw and pitch fields that both paths read,
 * and the 3D path caches its bitmap under a key built from them.
 */
package com.talnora.operator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Engineering-style viewer for normalized tool/holder geometry:
 * technical 2D outline/dimensions plus a shaded 3D solid with drawing rotation and zoom.
 */
public class PartViewer extends View {
    /**
     * Starting 3D view angles, restored by fit(); drags change yaw without limit and clamp pitch
     * to ±1.5.
     */
    private static final float DEFAULT_PITCH = 0.25f;
    private static final float DEFAULT_YAW = 0.65f;
    /**
     * Longest side of the offscreen 3D bitmap; a 2800x1000 px target gets scale 0.5 and renders at
     * 1400x500 before being stretched back.
     */
    private static final int MAX_RENDER_SIDE = 1400;
    /**
     * Zoom limits enforced in applyScale, kept separately for the 2D drawing and the 3D view.
     */
    private static final float MAX_ZOOM_2D = 8f;
    private static final float MAX_ZOOM_3D = 8f;
    private static final float MIN_ZOOM_2D = 0.2f;
    private static final float MIN_ZOOM_3D = 0.15f;

    /**
     * One revolved solid: z and r are parallel arrays of equal length built by parts(), with r
     * never negative. cutStart is Float.MAX_VALUE for non-tool parts, flutes stays within 0..16
     * and is 0 whenever fluteDepth is not positive, and helix stays within 0..80.
     */
    static final class Part {
        final boolean tool;
        final float[] z;
        final float[] r;
        final float cutStart;
        final int flutes;
        final float helix;
        final float fluteDepth;

        Part(boolean tool, float[] z, float[] r, float cutStart, int flutes, float helix, float fluteDepth) {
            this.tool = tool;
            this.z = z;
            this.r = r;
            this.cutStart = cutStart;
            this.flutes = flutes;
            this.helix = helix;
            this.fluteDepth = fluteDepth;
        }
    }

    /**
     * A dimension along z, or a diameter when the flag is set; the constructor orders from and to
     * so from <= to always holds. at is NaN when the record gives no position, and at() then uses
     * zMax.
     */
    private static final class Dim {
        final String label;
        final float from;
        final float to;
        final float value;
        final boolean diameter;
        final float at;

        Dim(String label, float from, float to, float value, boolean diameter, float at) {
            this.label = label;
            this.from = Math.min(from, to);
            this.to = Math.max(from, to);
            this.value = value;
            this.diameter = diameter;
            this.at = at;
        }

        float mid() {
            return (from + to) / 2f;
        }
    }

    /**
     * A placed dimension label in screen pixels; when rotated, the box is text height wide and
     * text width tall, and drawLabel turns the text to match.
     */
    private static final class Label {
        final String text;
        final RectF box;
        final boolean rotated;

        Label(String text, RectF box, boolean rotated) {
            this.text = text;
            this.box = box;
            this.rotated = rotated;
        }
    }

    /**
     * parts and dims are replaced only by setGeometry, and an empty parts list makes touch and
     * drawing fall back to the message text.
     */
    private final ArrayList<Part> parts = new ArrayList<>();
    private final ArrayList<Dim> dims = new ArrayList<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hidden = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint();
    private final Paint legend = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Turkish locale symbols make the decimal separator a comma, and the pattern keeps at most
     * three fraction digits, so 12.5 prints as "12,5".
     */
    private final DecimalFormat number =
        new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(new Locale("tr", "TR")));
    private final ScaleGestureDetector scaler;
    private final float density;
    private final int touchSlop;
    /**
     * Rebuilt from parts on every setGeometry and consumed only by drawThreeD.
     */
    private ShadedMesh mesh;
    /**
     * Cached 3D image; renderedKey records the size and view it was made for, and an empty key
     * forces a new render.
     */
    private Bitmap rendered;
    private String renderedKey = "";
    private String kind = "";
    private String message = "";
    /**
     * Bounds over all profile points of all parts, recomputed in setGeometry; rMax is the largest
     * radius and sets the silhouette half-width.
     */
    private float zMin;
    private float zMax;
    private float rMax;
    private boolean threeD = true;
    /**
     * 2D view transform applied after fitting: zoom2 scales about the view centre and panX/panY
     * shift in pixels.
     */
    private float zoom2 = 1f;
    private float panX;
    private float panY;
    private float zoom3 = 1f;
    private float yaw = DEFAULT_YAW;
    private float pitch = DEFAULT_PITCH;
    /**
     * Touch state: down* is the first-finger origin for slop tests, last* the previous move
     * position for deltas, lastFocus* the previous pinch focus.
     */
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private float lastFocusX;
    private float lastFocusY;
    private boolean dragging;
    private boolean scaling;

    /**
     * Every stroke width and dash length is multiplied by density so lines keep the same physical
     * size across screens.
     */
    public PartViewer(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        fill.setStyle(Paint.Style.FILL);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(density * 1.5f);
        outline.setStrokeJoin(Paint.Join.ROUND);
        outline.setColor(Ui.DRAW_OUTLINE);
        hidden.setStyle(Paint.Style.STROKE);
        hidden.setStrokeWidth(density);
        hidden.setColor(Ui.DRAW_OUTLINE);
        hidden.setPathEffect(new DashPathEffect(new float[]{density * 5f, density * 3f}, 0f));
        axis.setStyle(Paint.Style.STROKE);
        axis.setStrokeWidth(density);
        axis.setColor(Ui.DRAW_AXIS);
        axis.setPathEffect(new DashPathEffect(new float[]{
            density * 9f, density * 3f, density * 2f, density * 3f
        }, 0f));
        dimLine.setStyle(Paint.Style.STROKE);
        dimLine.setStrokeWidth(density);
        dimLine.setColor(Ui.DRAW_DIM);
        dimText.setColor(Ui.DRAW_DIM);
        dimText.setTypeface(Ui.REGULAR);
        // Text sizes use scaledDensity so they follow the user's font-size setting as well as
        // screen density.
        dimText.setTextSize(12f * context.getResources().getDisplayMetrics().scaledDensity);
        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeWidth(Math.max(1f, 0.75f * density));
        grid.setColor(Ui.DRAW_GRID);
        legend.setColor(Ui.DRAW_OUTLINE);
        legend.setTypeface(Ui.REGULAR);
        legend.setTextSize(12f * context.getResources().getDisplayMetrics().scaledDensity);
        setBackgroundColor(Color.WHITE);
        // A pinch claims the gesture from the parent and routes each scale step to applyScale,
        // which zooms either the 3D view or the 2D drawing.
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                claim(true);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                applyScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Quick scale is off, so a double-tap-and-drag does not zoom the view.
        scaler.setQuickScaleEnabled(false);
    }

    /**
     * Parses parts, bounds and dimensions, builds a fresh mesh, drops the cached bitmap and resets
     * the view. Parsing runs before any field is cleared, so an exception from parts(...) leaves
     * the previous geometry in place.
     */
    public void setGeometry(JSONObject geometry) throws Exception {
        ArrayList<Part> nextParts = parts(geometry);
        parts.clear();
        dims.clear();
        message = "";
        kind = Api.s(geometry, "kind");
        // Bounds start inverted so the first point sets both min and max.
        zMin = Float.MAX_VALUE;
        zMax = -Float.MAX_VALUE;
        rMax = 0f;
        for (Part part : nextParts) {
            parts.add(part);
            for (int i = 0; i < part.z.length; i++) {
                zMin = Math.min(zMin, part.z[i]);
                zMax = Math.max(zMax, part.z[i]);
                rMax = Math.max(rMax, part.r[i]);
            }
        }
        JSONArray values = Api.a(geometry, "dims");
        for (int i = 0; i < values.length(); i++) {
            JSONObject dim = values.optJSONObject(i);
            if (dim == null) continue;
            String axis = Api.s(dim, "axis");
            float from = num(dim, "from");
            float to = num(dim, "to");
            // With no axis key, a zero-length span (from equal to to) counts as a diameter;
            // otherwise only axis "d" does.
            boolean diameter = axis.isEmpty() ? Math.abs(to - from) < 1e-6f
                : axis.equals("d");
            // NaN marks a missing position, which at() later replaces with zMax.
            float at = dim.has(Api.k(dim, "at")) ? num(dim, "at") : Float.NaN;
            dims.add(new Dim(Api.s(dim, "label"), from, to, num(dim, "value"), diameter, at));
        }
        // Recycling empties renderedKey, so the next 3D draw renders the new mesh even when size
        // and angles match.
        mesh = new ShadedMesh(parts);
        recycle();
        fit();
    }

    /**
     * A missing or non-numeric value reads as 0.
     */
    private static float num(JSONObject object, String name) {
        return (float) object.optDouble(Api.k(object, name), 0d);
    }

    /**
     * Builds parts from the "parts" array. Entries that are not objects or have fewer than two
     * profile points are skipped, but a malformed point inside a kept profile throws. Each point's
     * z is shifted by the part's z0 and its radius is made non-negative. It throws when the array
     * is empty, nothing usable remains, or every radius is zero.
     */
    static ArrayList<Part> parts(JSONObject geometry) throws Exception {
        ArrayList<Part> result = new ArrayList<>();
        JSONArray values = Api.a(geometry, "parts");
        if (values.length() == 0) throw new Exception("Bu kayıt için geometri bulunamadı.");
        float maxRadius = 0f;
        for (int p = 0; p < values.length(); p++) {
            JSONObject raw = values.optJSONObject(p);
            if (raw == null) continue;
            JSONArray profile = Api.a(raw, "profile");
            if (profile.length() < 2) continue;
            float offset = num(raw, "z0");
            float[] z = new float[profile.length()];
            float[] r = new float[profile.length()];
            for (int i = 0; i < profile.length(); i++) {
                JSONArray point = profile.optJSONArray(i);
                if (point == null || point.length() < 2)
                    throw new Exception("Geometri verisi okunamadı.");
                z[i] = (float) point.optDouble(0, 0d) + offset;
                r[i] = Math.abs((float) point.optDouble(1, 0d));
                maxRadius = Math.max(maxRadius, r[i]);
            }
            boolean tool = "tool".equals(Api.s(raw, "role"));
            // -1 means no explicit cutting length, so cutStart derives the start from steps in the
            // profile.
            float cut = raw.has(Api.k(raw, "cut")) ? num(raw, "cut") : -1f;
            // Only tool parts get flutes, clamped to 0..16.
            int flutes = tool && raw.has(Api.k(raw, "flutes"))
                ? Math.max(0, Math.min(16, raw.optInt(Api.k(raw, "flutes"), 0))) : 0;
            float helix = Math.max(0f, Math.min(80f, num(raw, "helix")));
            float fluteDepth = Math.max(0f, num(raw, "fluteDepth"));
            // A part with no flute depth gets no flutes, whatever count was given.
            if (fluteDepth <= 0f) flutes = 0;

            // Non-tool parts get Float.MAX_VALUE, a z no profile point can reach.
            result.add(new Part(tool, z, r, tool ? cutStart(z, r, cut) : Float.MAX_VALUE,
                flutes, helix, fluteDepth));
        }
        if (result.isEmpty() || maxRadius <= 0f)
            throw new Exception("Bu kayıt için geometri bulunamadı.");
        return result;
    }

    /**
     * Returns the z where the cutter begins, taking the last point as the tip. An explicit length
     * counts back from the tip: tip 60 with cut 20 gives 40. Otherwise it scans back from the tip
     * for the first step, a pair of points with equal z and different radius. With z
     * {0,30,30,60,60} and r {5,5,4,4,0}, the closing point (r 0, same z as before) is skipped, i=3
     * has no step, and i=2 returns 30. With no step the whole tool counts as cutter and z[0] is
     * returned.
     */
    private static float cutStart(float[] z, float[] r, float requestedCut) {
        float tip = z[z.length - 1];
        if (requestedCut > 0) return tip - requestedCut;
        int i = z.length - 1;
        if (r[i] == 0f && i > 0 && z[i] == z[i - 1]) i--;
        for (; i >= 1; i--) if (z[i] == z[i - 1] && r[i] != r[i - 1]) return z[i];
        return z[0];
    }

    public boolean isThreeD() {
        return threeD;
    }

    public void setMessage(String value) {
        message = value == null ? "" : value;
        invalidate();
    }

    /**
     * Only the mode changes; the zoom and angles of both modes are kept.
     */
    public void setThreeD(boolean value) {
        threeD = value;
        invalidate();
    }

    /**
     * Resets both modes' zoom, pan and angles to their defaults.
     */
    public void fit() {
        zoom2 = 1f;
        panX = 0f;
        panY = 0f;
        zoom3 = 1f;
        yaw = DEFAULT_YAW;
        pitch = DEFAULT_PITCH;
        invalidate();
    }

    /**
     * Stops or allows the parent, such as a scroll container, intercepting this gesture.
     */
    private void claim(boolean value) {
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(value);
    }

    /**
     * True once the drawing is zoomed by more than 1% or panned at all; only then does a
     * one-finger drag in 2D pan instead of going to the parent.
     */
    private boolean zoomed2() {
        return Math.abs(zoom2 - 1f) > 0.01f || panX != 0f || panY != 0f;
    }

    /**
     * In 3D only the zoom changes, clamped. In 2D the zoom happens about the pinch focus and the
     * pan also follows the focus movement. Width 1000, focus x 700, pan 0, zoom 1 to 2: cx 200, k
     * 2, panX = 200 - 200*2 = -200, and the point at 700 is drawn at 500 - 200 + 200*2 = 700
     * again.
     */
    private void applyScale(float factor, float focusX, float focusY) {
        if (threeD) {
            zoom3 = Math.max(MIN_ZOOM_3D, Math.min(MAX_ZOOM_3D, zoom3 * factor));
        } else {
            float next = Math.max(MIN_ZOOM_2D, Math.min(MAX_ZOOM_2D, zoom2 * factor));
            // k comes from the clamped zoom, so at a limit k is 1 and only the focus movement
            // pans.
            float k = next / zoom2;
            float cx = focusX - getWidth() / 2f;
            float cy = focusY - getHeight() / 2f;
            panX = cx - (cx - panX) * k + (focusX - lastFocusX);
            panY = cy - (cy - panY) * k + (focusY - lastFocusY);
            zoom2 = next;
        }
        lastFocusX = focusX;
        lastFocusY = focusY;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means no further events of the gesture reach this view
        // while loading or showing a message.
        if (parts.isEmpty() || !message.isEmpty()) return false;
        // Every event goes to the detector first so it can track pointers for the pinch.
        scaler.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                scaling = false;
                // A 2D drawing at its fitted view does not drag, leaving the gesture to the
                // parent.
                dragging = !threeD && zoomed2();
                if (dragging) claim(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                dragging = false;
                claim(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves during or right after a pinch, or with more than one finger down, are
                // ignored so the pinch does not also rotate or pan.
                if (scaling || scaler.isInProgress() || event.getPointerCount() > 1) return true;
                float x = event.getX();
                float y = event.getY();
                if (!dragging) {
                    float deltaX = Math.abs(x - downX);
                    float deltaY = Math.abs(y - downY);
                    // 3D rotation starts only after horizontal movement passes the touch slop and
                    // is at least the vertical movement, so vertical swipes stay with the parent.
                    if (threeD && deltaX >= touchSlop && deltaX >= deltaY) {
                        dragging = true;
                        claim(true);
                        // Resetting the last position makes rotation start from here instead of
                        // jumping by the slop distance.
                        lastX = x;
                        lastY = y;
                        return true;
                    }
                    return true;
                }
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                if (threeD) {
                    // 100 px sideways adds 1.2 to yaw; vertical movement tilts pitch, held within
                    // ±1.5.
                    yaw += dx * 0.012f;
                    pitch = Math.max(-1.5f, Math.min(1.5f, pitch + dy * 0.01f));
                } else {
                    panX += dx;
                    panY += dy;
                }
                invalidate();
                return true;
            // Lifting one finger stops dragging; in 3D the remaining finger can restart rotation
            // through the slop test, still measured from the first down point.
            case MotionEvent.ACTION_POINTER_UP:
                dragging = false;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                scaling = false;
                // Gives interception back to the parent once the gesture ends.
                claim(false);
                return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without geometry or with a message, only centred text is drawn; the legend paint's color
        // and alignment are restored because drawLegend shares it.
        if (!message.isEmpty() || parts.isEmpty()) {
            legend.setTextAlign(Paint.Align.CENTER);
            legend.setColor(Ui.INK_FAINT);
            canvas.drawText(message.isEmpty() ? "Yükleniyor…" : message,
                getWidth() / 2f, getHeight() / 2f, legend);
            legend.setColor(Ui.DRAW_OUTLINE);
            legend.setTextAlign(Paint.Align.LEFT);
            return;
        }
        if (threeD) drawThreeD(canvas); else drawTwoD(canvas);
        if (isTool()) {
            drawLegend(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycle();
    }

    /**
     * Frees the cached bitmap and empties the key so drawThreeD renders again.
     */
    private void recycle() {
        if (rendered != null) rendered.recycle();
        rendered = null;
        renderedKey = "";
    }

    private boolean isTool() {
        return "tool".equals(kind);
    }

    /**
     * Bottom band kept free for the legend, reserved only when the geometry kind is "tool".
     */
    private float legendSpace() {
        return isTool() ? density * 26f : 0f;
    }

    /**
     * Draws two swatches along the bottom left in the same colours drawPart uses for the cutter
     * and shank fills.
     */
    private void drawLegend(Canvas canvas) {
        float swatch = density * 12f;
        float x = density * 12f;
        float y = getHeight() - density * 8f - swatch;
        legend.setTextAlign(Paint.Align.LEFT);
        fill.setColor(Ui.DRAW_CUTTER);
        canvas.drawRect(x, y, x + swatch, y + swatch, fill);
        // Shifts the baseline so text is centred vertically on the swatch.
        float baseline = y + swatch / 2f - (legend.ascent() + legend.descent()) / 2f;
        canvas.drawText("Kesici", x + swatch + density * 6f, baseline, legend);
        float second = x + swatch + density * 6f
            + legend.measureText("Kesici") + density * 18f;
        fill.setColor(Ui.DRAW_SHANK);
        canvas.drawRect(second, y, second + swatch, y + swatch, fill);
        canvas.drawText("Şaft / sap", second + swatch + density * 6f, baseline, legend);
    }

    private String format(float value) {
        return number.format(value);
    }

    /**
     * Swaps three known label texts for the short symbols L, Ø D and Lc, then appends the
     * formatted value; an empty label leaves only the number.
     */
    private String dimLabel(Dim dim) {
        String label = dim.label.trim();
        if (label.equals("Toplam boy")) label = "L";
        else if (label.equals("Çap")) label = "Ø D";
        else if (label.equals("Kesici boy")) label = "Lc";
        return (label.isEmpty() ? "" : label + " ") + format(dim.value);
    }

    /**
     * Largest profile radius at z over every part, interpolated linearly along any segment that
     * contains z within 1e-4. A segment from z 10 to 20 with r 4 to 6 gives 5 at z 15. A vertical
     * step segment gives its larger radius, and a z outside all parts gives 0.
     */
    private float radiusAt(float z) {
        float result = 0f;
        for (Part part : parts) {
            for (int i = 0; i + 1 < part.z.length; i++) {
                float a = part.z[i];
                float b = part.z[i + 1];
                if (z < Math.min(a, b) - 1e-4f || z > Math.max(a, b) + 1e-4f) continue;
                result = Math.max(result, Math.abs(b - a) < 1e-6f ? Math.max(part.r[i], part.r[i + 1])
                    : part.r[i] + (part.r[i + 1] - part.r[i]) * (z - a) / (b - a));
            }
        }
        return result;
    }

    /**
     * Lays out the 2D drawing: vertical scale fits the z span between the top and bottom margins,
     * and the horizontal space is shared between the silhouette and the dimension columns. The
     * resulting axis position and scale then get the user's zoom and pan.
     */
    private void drawTwoD(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (isTool()) {
            float minor = 24f * density;
            for (float x = 0f; x < width; x += minor) canvas.drawLine(x, 0f, x, height, grid);
            for (float y = 0f; y < height; y += minor) canvas.drawLine(0f, y, width, y, grid);
        }
        float labelHeight = textHeight();
        float top = density * 30f;
        float bottom = density * 26f + legendSpace();
        float side = density * 12f;
        float labelGap = density * 28f;
        // Floors keep the scale divisions finite for a zero-length or zero-radius geometry.
        float zSpan = Math.max(zMax - zMin, 0.001f);
        float diameterSpan = Math.max(rMax * 2f, 0.001f);

        ArrayList<Dim> linear = new ArrayList<>();
        ArrayList<Dim> cutter = new ArrayList<>();
        ArrayList<Dim> diameter = new ArrayList<>();
        // Diameters become horizontal dimensions, a label of exactly "Lc" goes to the column group
        // drawn left of the profile, and every other dimension goes to the group on the right.
        for (Dim dim : dims) {
            if (dim.diameter) diameter.add(dim);
            else if (dim.label.trim().equals("Lc")) cutter.add(dim);
            else linear.add(dim);
        }

        float drawableHeight = height - top - bottom;
        float fittedScale = drawableHeight / zSpan;
        float labelScale = Math.max(0.0001f, fittedScale);
        // Minimum gap, in model units, between label midpoints sharing a column: a 24 px label
        // band at 4 px per unit needs 6 units.
        float distance = (labelHeight + density * 4f) / labelScale;
        ArrayList<ArrayList<Dim>> leftColumns = pack(linear, distance);
        ArrayList<ArrayList<Dim>> rightColumns = pack(cutter, distance);
        float left = reserve(leftColumns, false);
        float right = reserve(rightColumns, false);
        float columns = left + right + (leftColumns.isEmpty() ? 0f : labelGap);
        if (!rightColumns.isEmpty()) columns += labelGap;
        boolean compacted = false;
        // When the columns would take more than 55% of the usable width, they switch to rotated
        // labels whose width is only the text height.
        if (columns > (width - side * 2f) * 0.55f) {
            compacted = true;
            left = reserve(leftColumns, true);
            right = reserve(rightColumns, true);
        }
        if (!leftColumns.isEmpty()) left += labelGap;
        if (!rightColumns.isEmpty()) right += labelGap;
        // The smaller of the height fit and the width left after the columns, so the silhouette
        // fits both ways.
        float scaleX = Math.min(fittedScale,
            (width - side * 2f - left - right) / diameterSpan);
        float scale = Math.max(scaleX, 0.0001f);
        float contentWidth = diameterSpan * scale + left + right;
        // Center the profile plus both dimension column groups horizontally
        float axisX = (width - contentWidth) / 2f + right + rMax * scale;
        // Places zMin at the top margin; screen y grows with z.
        float axisY = top - zMin * scale;
        scale *= zoom2;
        // Applies zoom2 about the view centre, then the pan.
        axisX = width / 2f + panX + (axisX - width / 2f) * zoom2;
        axisY = height / 2f + panY + (axisY - height / 2f) * zoom2;

        // clipZ is the deepest z of any non-tool part; tool outline above that level, where the
        // holder covers it, is drawn dashed.
        float clipZ = -Float.MAX_VALUE;
        boolean hasClip = false;
        for (Part part : parts) {
            if (part.tool) hasClip = true;
            else for (float z : part.z) clipZ = Math.max(clipZ, z);
        }
        // Hidden lines need both a tool and a non-tool part.
        hasClip = hasClip && clipZ > -Float.MAX_VALUE;
        // Holders are drawn first so tool fills paint over them.
        for (Part part : parts) if (!part.tool) drawPart(canvas, part, axisX, axisY,
            scale, false, 0f);
        for (Part part : parts) if (part.tool) drawPart(canvas, part, axisX, axisY,
            scale, hasClip, axisY + clipZ * scale);

        canvas.drawLine(axisX, axisY + zMin * scale - density * 18f,
            axisX, axisY + zMax * scale + density * 15f, axis);
        ArrayList<Label> occupied = new ArrayList<>();
        // Linear columns step outward to the right of the silhouette, and cutter columns step
        // outward to the left.
        float columnX = axisX + rMax * scale + labelGap;
        for (ArrayList<Dim> column : leftColumns) {
            for (Dim dim : column) occupied.add(dimV(canvas, dim, axisX, axisY, scale,
                columnX, true, compacted));
            columnX += columnWidth(column, compacted);
        }
        columnX = axisX - rMax * scale - labelGap;
        for (ArrayList<Dim> column : rightColumns) {
            for (Dim dim : column) occupied.add(dimV(canvas, dim, axisX, axisY, scale,
                columnX, false, compacted));
            columnX -= columnWidth(column, compacted);
        }
        // Diameters are placed in z order, and each placed label joins occupied, so later labels
        // avoid earlier ones and the columns.
        Collections.sort(diameter, (first, second) ->
            Float.compare(at(first), at(second)));
        for (Dim dim : diameter) occupied.add(dimH(canvas, dim, axisX, axisY, scale, occupied));
        // Labels are drawn after every line so their white backgrounds cover the lines beneath.
        for (Label label : occupied) drawLabel(canvas, label);
    }

    /**
     * Greedy first-fit packing after sorting shortest first, then by start. A dimension joins the
     * first column where it neither overlaps any member by more than 1e-4 nor has a midpoint
     * within distance of a member's. With distance 6, spans 0–10 and 10–30 only touch and have
     * midpoints 5 and 20, so they share a column.
     */
    private static ArrayList<ArrayList<Dim>> pack(ArrayList<Dim> source, float distance) {
        ArrayList<Dim> ordered = new ArrayList<>(source);
        Collections.sort(ordered, (first, second) -> {
            int length = Float.compare(first.to - first.from, second.to - second.from);
            return length == 0 ? Float.compare(first.from, second.from) : length;
        });
        ArrayList<ArrayList<Dim>> columns = new ArrayList<>();
        for (Dim dim : ordered) {
            ArrayList<Dim> target = null;
            for (ArrayList<Dim> column : columns) {
                boolean fits = true;
                for (Dim other : column) {
                    if ((dim.from < other.to - 1e-4f && other.from < dim.to - 1e-4f)
                        || Math.abs(dim.mid() - other.mid()) < distance) {
                        fits = false;
                        break;
                    }
                }
                if (fits) {
                    target = column;
                    break;
                }
            }
            if (target == null) {
                target = new ArrayList<>();
                columns.add(target);
            }
            target.add(dim);
        }
        return columns;
    }

    private float columnWidth(ArrayList<Dim> column, boolean compacted) {
        // Rotated labels need only text height plus padding; otherwise the column is as wide as
        // its widest label.
        if (compacted) return density * 6f + textHeight() + density * 10f;
        float widest = 0;
        for (Dim dim : column) widest = Math.max(widest, dimText.measureText(dimLabel(dim)));
        return density * 7f + widest + density * 12f;
    }

    private float reserve(ArrayList<ArrayList<Dim>> columns, boolean compacted) {
        float result = 0;
        for (ArrayList<Dim> column : columns) result += columnWidth(column, compacted);
        return result;
    }

    private float at(Dim dim) {
        return Float.isNaN(dim.at) ? zMax : dim.at;
    }

    /**
     * Traces the right edge from first to last point, then the mirrored left edge back, giving a
     * closed silhouette symmetric about centerX.
     */
    static Path outlinePath(Part part, float centerX, float originY, float scale) {
        Path path = new Path();
        int count = part.z.length;
        path.moveTo(centerX + part.r[0] * scale, originY + part.z[0] * scale);
        for (int i = 1; i < count; i++) path.lineTo(centerX + part.r[i] * scale,
            originY + part.z[i] * scale);
        for (int i = count - 1; i >= 0; i--) path.lineTo(centerX - part.r[i] * scale,
            originY + part.z[i] * scale);
        path.close();
        return path;
    }

    /**
     * Fills and outlines one silhouette. A tool gets two fills from the same path, clipped above
     * and below its cutStart line. With drawHidden, the solid drawing is limited to the area at or
     * below clipYAbove and the area above gets dashed outlines only. Clip rectangles reach well
     * beyond the view so zoomed or panned content is still covered.
     */
    private void drawPart(Canvas canvas, Part part, float centerX, float originY,
                          float scale, boolean drawHidden, float clipYAbove) {
        Path path = outlinePath(part, centerX, originY, scale);
        float width = getWidth();
        float height = getHeight();
        int visible = canvas.save();
        if (drawHidden) canvas.clipRect(-width, clipYAbove, width * 2f,
            height * 2f + Math.abs(clipYAbove));
        if (part.tool) {
            float cutY = originY + part.cutStart * scale;
            int shank = canvas.save();
            canvas.clipRect(-width, -height * 2f - Math.abs(cutY),
                width * 2f, cutY);
            fill.setColor(Ui.DRAW_SHANK);
            canvas.drawPath(path, fill);
            canvas.restoreToCount(shank);

            int cutter = canvas.save();
            canvas.clipRect(-width, cutY, width * 2f,
                height * 2f + Math.abs(cutY));
            fill.setColor(Ui.DRAW_CUTTER);
            canvas.drawPath(path, fill);
            canvas.restoreToCount(cutter);
        } else {
            fill.setColor(Ui.DRAW_HOLDER);
            canvas.drawPath(path, fill);
        }
        canvas.drawPath(path, outline);
        drawBoundaries(canvas, part, centerX, originY, scale, outline);
        canvas.restoreToCount(visible);

        if (drawHidden) {
            int hiddenSave = canvas.save();
            canvas.clipRect(-width, -height * 2f - Math.abs(clipYAbove),
                width * 2f, clipYAbove);
            canvas.drawPath(path, hidden);
            drawBoundaries(canvas, part, centerX, originY, scale, hidden);
            canvas.restoreToCount(hiddenSave);
        }
    }

    /**
     * Draws horizontal lines across the silhouette at interior profile points. Holders get one at
     * every interior point, tools only at steps where z repeats, and a step uses the smaller of
     * its two radii. A tool whose cutStart lies strictly inside its z range also gets a line
     * there, using the widest of the smaller radii among segments spanning it.
     */
    private void drawBoundaries(Canvas canvas, Part part, float centerX, float originY,
                                float scale, Paint paint) {
        int count = part.z.length;
        for (int i = 1; i < count - 1; i++) {
            boolean corner = part.z[i] == part.z[i - 1];
            if (part.tool && !corner) continue;
            if (corner && part.r[i] == 0) continue;
            float radius = corner ? Math.min(part.r[i], part.r[i - 1]) : part.r[i];
            if (radius <= 0) continue;
            float y = originY + part.z[i] * scale;
            canvas.drawLine(centerX - radius * scale, y, centerX + radius * scale, y, paint);
        }
        if (!part.tool || part.cutStart <= part.z[0] || part.cutStart >= part.z[count - 1]) return;
        float radius = 0f;
        for (int i = 0; i + 1 < count; i++) {
            if (part.cutStart >= Math.min(part.z[i], part.z[i + 1])
                && part.cutStart <= Math.max(part.z[i], part.z[i + 1]))
                radius = Math.max(radius, Math.min(part.r[i], part.r[i + 1]));
        }
        float y = originY + part.cutStart * scale;
        if (radius > 0) canvas.drawLine(centerX - radius * scale, y,
            centerX + radius * scale, y, paint);
    }

    /**
     * Draws a vertical dimension: extension lines from the silhouette edge at both ends out past
     * the dimension line by a tick, the dimension line, and arrows only when it is longer than 14
     * dp. It returns the label box for drawing later, centred on the line and rotated when
     * compacted, beside the line otherwise.
     */
    private Label dimV(Canvas canvas, Dim dim, float centerX, float originY,
                       float scale, float dimensionX, boolean right,
                       boolean compacted) {
        float tick = density * 5f;
        float direction = right ? 1f : -1f;
        float y1 = originY + dim.from * scale;
        float y2 = originY + dim.to * scale;
        float x1 = centerX + radiusAt(dim.from) * direction * scale;
        float x2 = centerX + radiusAt(dim.to) * direction * scale;
        canvas.drawLine(x1, y1, dimensionX + tick * direction, y1, dimLine);
        canvas.drawLine(x2, y2, dimensionX + tick * direction, y2, dimLine);
        canvas.drawLine(dimensionX, y1, dimensionX, y2, dimLine);
        float linkLength = Math.abs(y2 - y1);
        if (linkLength > density * 14f) {
            arrow(canvas, dimensionX, y1, dimensionX, y1 + 1f);
            arrow(canvas, dimensionX, y2, dimensionX, y2 - 1f);
        }

        String text = dimLabel(dim);
        float textWidth = dimText.measureText(text);
        float textHeight = textHeight();
        float labelY = (y1 + y2) / 2f;
        if (compacted) {
            float labelX = dimensionX + direction * (density * 6f + textHeight / 2f);
            return new Label(text, new RectF(labelX - textHeight / 2f,
                labelY - textWidth / 2f, labelX + textHeight / 2f,
                labelY + textWidth / 2f), true);
        }

        float textX = right ? dimensionX + density * 7f
            : dimensionX - density * 7f - textWidth;
        return new Label(text, new RectF(textX, labelY - textHeight / 2f,
            textX + textWidth, labelY + textHeight / 2f), false);
    }

    /**
     * Draws a diameter line at its z, shifted by up to 8 dp (and no more than a quarter of the
     * drawn length) toward the side chosen by side(), with extension lines when shifted. The label
     * goes above, below, or left of the silhouette when that stays on screen, taking the first
     * spot free of occupied boxes, or above if none is free.
     */
    private Label dimH(Canvas canvas, Dim dim, float centerX, float originY,
                       float scale, ArrayList<Label> occupied) {
        float at = at(dim);
        float y = originY + at * scale;
        float side = side(dim, at);
        float offset = Math.min(density * 8f, Math.max(0f, (zMax - zMin) * scale / 4f));
        float lineY = y + side * offset;
        float half = dim.value / 2f * scale;
        float left = centerX - half;
        float right = centerX + half;
        if (Math.abs(lineY - y) > 0.5f) {
            float extension = density * 5f * side;
            canvas.drawLine(left, y, left, lineY + extension, dimLine);
            canvas.drawLine(right, y, right, lineY + extension, dimLine);
        }
        canvas.drawLine(left, lineY, right, lineY, dimLine);
        arrow(canvas, left, lineY, left + 1f, lineY);
        arrow(canvas, right, lineY, right - 1f, lineY);

        String text = dimLabel(dim);
        float textWidth = dimText.measureText(text);
        float textHeight = textHeight();
        float gap = density * 3f;
        RectF upper = new RectF(centerX - textWidth / 2f, lineY - gap - textHeight,
            centerX + textWidth / 2f, lineY - gap);
        RectF lower = new RectF(centerX - textWidth / 2f, lineY + gap,
            centerX + textWidth / 2f, lineY + gap + textHeight);
        float sideX = centerX - rMax * scale - density * 8f;
        RectF outside = new RectF(sideX - textWidth, lineY - textHeight / 2f,
            sideX, lineY + textHeight / 2f);
        RectF[] candidates = outside.left >= density * 2f
            ? new RectF[]{upper, lower, outside} : new RectF[]{upper, lower};
        for (RectF candidate : candidates) if (free(candidate, occupied))
            return new Label(text, candidate, false);
        return new Label(text, upper, false);
    }

    /**
     * Picks which way to shift a diameter line: label text settles it first, the ends of the part
     * point inward, and otherwise it takes the side whose profile radius is closer to half the
     * value. At a step at z 30 from r 5 to r 4 with value 8, below gives 1 and above gives 0, so
     * it returns 1, toward larger z; equal distances give 0, no shift.
     */
    private float side(Dim dim, float z) {
        String label = dim.label;
        if (label.contains("alt Ø")) return -1f;
        if (label.contains("üst Ø")) return 1f;
        // The tolerance is at least 0.001, wider than radiusAt's 1e-4 band, so probes on either
        // side of a step land on different segments.
        float tolerance = Math.max((zMax - zMin) * 0.0001f, 0.001f);
        if (z <= zMin + tolerance) return 1f;
        if (z >= zMax - tolerance) return -1f;
        float half = dim.value / 2f;
        float below = Math.abs(radiusAt(z - tolerance) - half);
        float above = Math.abs(radiusAt(z + tolerance) - half);
        return Math.abs(below - above) < 0.001f ? 0f : below < above ? -1f : 1f;
    }

    private static boolean free(RectF target, ArrayList<Label> occupied) {
        for (Label label : occupied) if (RectF.intersects(label.box, target)) return false;
        return true;
    }

    private float textHeight() {
        return dimText.descent() - dimText.ascent();
    }

    /**
     * Paints a white box 2 dp wider than the text on each side to mask lines under it, then draws
     * the text vertically centred. Rotated labels turn -90 degrees about the box centre, so they
     * read bottom to top.
     */
    private void drawLabel(Canvas canvas, Label label) {
        fill.setColor(Color.WHITE);
        canvas.drawRect(label.box.left - density * 2f, label.box.top,
            label.box.right + density * 2f, label.box.bottom, fill);
        float baseline = -(dimText.ascent() + dimText.descent()) / 2f;
        if (!label.rotated) {
            canvas.drawText(label.text, label.box.left, label.box.centerY() + baseline, dimText);
            return;
        }
        int save = canvas.save();
        canvas.rotate(-90f, label.box.centerX(), label.box.centerY());
        float width = dimText.measureText(label.text);
        canvas.drawText(label.text, label.box.centerX() - width / 2f,
            label.box.centerY() + baseline, dimText);
        canvas.restoreToCount(save);
    }
    /**
     * Fills a triangle with its tip at the from point and its base 6 dp toward the to point,
     * half-width 0.45 of the length; only the direction of to matters. The 0.01 floor avoids
     * dividing by zero when the points coincide.
     */
    private void arrow(Canvas canvas, float fromX, float fromY, float toX, float toY) {
        float dx = toX - fromX;
        float dy = toY - fromY;
        float length = (float) Math.max(0.01d, Math.sqrt(dx * dx + dy * dy));
        float unitX = dx / length;
        float unitY = dy / length;
        float size = 6f * density;
        Path path = new Path();
        path.moveTo(fromX, fromY);
        path.lineTo(fromX + unitX * size - unitY * size * 0.45f,
            fromY + unitY * size + unitX * size * 0.45f);
        path.lineTo(fromX + unitX * size + unitY * size * 0.45f,
            fromY + unitY * size - unitX * size * 0.45f);
        path.close();
        fill.setColor(Ui.DRAW_DIM);
        canvas.drawPath(path, fill);
    }

    /**
     * Renders the mesh into a bitmap at most MAX_RENDER_SIDE on its longer side and stretches it
     * into the area above the legend with filtering. Targets under 20 px draw nothing. quality is
     * set when bitmap pixels per dp reach 2.
     */
    private void drawThreeD(Canvas canvas) {
        if (mesh == null || mesh.isEmpty()) return;
        int margin = Math.round(density * 8f);
        Rect target = new Rect(margin, margin, getWidth() - margin,
            getHeight() - margin - Math.round(legendSpace()));
        if (target.width() < 20 || target.height() < 20) return;
        float scale = Math.min(1f, (float) MAX_RENDER_SIDE / Math.max(target.width(), target.height()));
        int width = Math.max(1, Math.round(target.width() * scale));
        int height = Math.max(1, Math.round(target.height() * scale));
        boolean quality = density * scale >= 2f;
        // The bitmap is rebuilt only when size, yaw, pitch or 3D zoom change, so redraws for other
        // reasons reuse it.
        String key = width + "x" + height + ":" + yaw + ":" + pitch + ":" + zoom3;
        if (rendered == null || !key.equals(renderedKey)) {
            if (rendered != null) rendered.recycle();
            rendered = mesh.render(width, height, yaw, pitch, zoom3, quality ? 1 : 0);
            renderedKey = key;
        }
        canvas.drawBitmap(rendered, null, target, bitmapPaint);
    }
}
