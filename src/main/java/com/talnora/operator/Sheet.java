/*
 * Builds a bottom sheet: a full-width dialog pinned to the bottom of the window, with a grip, a
 * title row with a close button, a divider and a scrolling body. Tapping the area above the sheet,
 * or the close button, dismisses it. Callers construct a sheet, fill it through add, then call
 * show. The static viewer method builds a preview card around a PartViewer with 2D/3D and fit
 * buttons and fills it from a GeometryCache callback. showViewer puts that card in a new sheet and
 * shows it.
 */
package com.talnora.operator;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Sheet {
    private final Activity activity;
    final Dialog dialog;
    final LinearLayout body;

    Sheet(Activity activity, String title, String subtitle) {
        this.activity = activity;
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(activity);
        // The 40dp top padding keeps a strip of the root uncovered above even a tall sheet, so
        // there is always somewhere to tap to dismiss.
        root.setPadding(0, Ui.dp(activity, 40), 0, 0);
        root.setOnClickListener(view -> dialog.dismiss());

        LinearLayout sheet = Ui.vertical(activity);
        // Making the sheet clickable consumes taps inside it, so they never reach the root's
        // dismiss listener.
        sheet.setClickable(true);
        int radius = Ui.dp(activity, Ui.SHEET_RADIUS);
        GradientDrawable sheetBackground = new GradientDrawable();
        sheetBackground.setColor(Ui.CANVAS);
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded and the bottom edge sits flush against the screen.
        sheetBackground.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        sheet.setBackground(sheetBackground);
        // Clipping to the rounded outline stops child views from painting square corners over the
        // rounded top.
        sheet.setClipToOutline(true);
        root.addView(sheet, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        LinearLayout header = Ui.vertical(activity);
        GradientDrawable headerBackground = new GradientDrawable();
        headerBackground.setColor(Color.WHITE);
        // The header repeats the same top-only radii so its white fill follows the sheet's rounded
        // top instead of showing square corners over the CANVAS color.
        headerBackground.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        header.setBackground(headerBackground);
        View grip = new View(activity);
        grip.setBackground(Ui.shape(activity, Ui.LINE_STRONG, 0, 2));
        LinearLayout.LayoutParams gripParams = new LinearLayout.LayoutParams(
                Ui.dp(activity, 36), Ui.dp(activity, 4));
        gripParams.gravity = Gravity.CENTER_HORIZONTAL;
        gripParams.topMargin = Ui.dp(activity, 10);
        header.addView(grip, gripParams);
        LinearLayout titleRow = Ui.horizontal(activity);
        titleRow.setPadding(Ui.dp(activity, Ui.S4), Ui.dp(activity, Ui.S2), Ui.dp(activity, Ui.S1), Ui.dp(activity, Ui.S3));
        LinearLayout titles = Ui.vertical(activity);
        TextView titleView = Ui.text(activity, title, Ui.TITLE, Ui.INK, true);
        titleView.setMaxLines(2);
        titles.addView(titleView);
        // A null or empty subtitle adds no view, so no empty padded line appears under the title.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = Ui.small(activity, subtitle);
            subtitleView.setMaxLines(2);
            subtitleView.setPadding(0, Ui.dp(activity, 2), 0, 0);
            titles.addView(subtitleView);
        }
        // The weighted titles column takes the remaining width, so the close button keeps its
        // fixed CONTROL size at the right edge.
        titleRow.addView(titles, Ui.weight());
        titleRow.addView(Ui.iconButton(activity, R.drawable.ic_close, Ui.INK_SOFT, "Kapat",
                        view -> dialog.dismiss()),
                new LinearLayout.LayoutParams(Ui.dp(activity, Ui.CONTROL), Ui.dp(activity, Ui.CONTROL)));
        header.addView(titleRow);
        sheet.addView(header);

        View divider = new View(activity);
        divider.setBackgroundColor(Ui.LINE);
        sheet.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(activity, 1))));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        body = Ui.vertical(activity);
        body.setPadding(Ui.dp(activity, Ui.S4), Ui.dp(activity, Ui.S4), Ui.dp(activity, Ui.S4), Ui.dp(activity, Ui.S3));
        scroll.addView(body);
        sheet.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Keep the body content clear of the system bars.
        int baseBottomPadding = body.getPaddingBottom();
        // Padding is rebuilt from the bottom padding captured before any insets, so repeated
        // dispatches do not stack. For example, a base of 36px with a 48px bar gives 84px each
        // time, never 132px. Below API 30 no inset padding is added.
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                body.setPadding(body.getPaddingLeft(), body.getPaddingTop(),
                        body.getPaddingRight(), baseBottomPadding + bars.bottom);
                // The insets are returned unconsumed so other views still receive them.
                return insets;
            });
        }

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets only the sheet's rounded drawable show, with
            // the root's top strip see-through.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            // With adjust-resize the window shrinks when the keyboard opens, so the scrolling body
            // can still reach focused fields.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    void show() {
        // Showing a dialog on a finishing or destroyed activity can throw, so show quietly does
        // nothing then.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Full width and wrap-content height are applied again after show, once the window is
            // showing.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    void dismiss() {
        // Dismissing only while showing makes the call a no-op for a sheet that was never shown or
        // is already closed.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    void add(View view) {
        // Views stack in the body in the order they are added, each with spacing from Ui.below.
        body.addView(view, Ui.below(activity, Ui.S3));
    }

    static LinearLayout viewer(Activity activity, GeometryCache cache, String kind, String id) {
        LinearLayout card = Ui.card(activity);
        TextView title = Ui.caption(activity, "Önizleme");
        title.setPadding(0, 0, 0, Ui.dp(activity, Ui.S2));
        card.addView(title);
        PartViewer viewer = new PartViewer(activity);
        TextView hint = Ui.faint(activity, "");
        Button mode2D = Ui.button(activity, "2B ölçüler", Ui.Kind.SECONDARY, null);
        Button mode3D = Ui.button(activity, "3B görünüş", Ui.Kind.SECONDARY, null);
        Button fit = Ui.button(activity, "Ekrana sığdır", Ui.Kind.SECONDARY, view -> viewer.fit());
        // updateModes restyles both mode buttons and swaps the gesture hint to match
        // viewer.isThreeD(). It runs after each toggle and once at build time, so the card starts
        // in step with the viewer's initial mode.
        Runnable updateModes = () -> {
            setModeButton(activity, mode2D, !viewer.isThreeD());
            setModeButton(activity, mode3D, viewer.isThreeD());
            hint.setText(viewer.isThreeD()
                    ? "mm • Yana sürükleyin: döndür • İki parmak: yakınlaştır"
                    : "mm • İki parmak: yakınlaştır • Yakınken tek parmak: kaydır");
        };
        mode2D.setOnClickListener(view -> {
            viewer.setThreeD(false);
            updateModes.run();
        });
        mode3D.setOnClickListener(view -> {
            viewer.setThreeD(true);
            updateModes.run();
        });
        mode2D.setTextSize(Ui.SMALL);
        mode3D.setTextSize(Ui.SMALL);
        fit.setTextSize(Ui.SMALL);
        card.addView(Ui.buttonRow(activity, mode2D, mode3D, fit));
        FrameLayout viewerFrame = new FrameLayout(activity);
        viewerFrame.setBackground(Ui.shape(activity, Color.WHITE, Ui.LINE, Ui.RADIUS));
        int keylinePx = Math.max(1, Ui.dp(activity, 1));
        // Insetting the viewer by one keyline on every side keeps it from drawing over the frame's
        // border stroke.
        viewerFrame.setPadding(keylinePx, keylinePx, keylinePx, keylinePx);
        viewerFrame.setClipToOutline(true);
        viewerFrame.addView(viewer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        card.addView(viewerFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 320)));
        hint.setPadding(0, Ui.dp(activity, Ui.S2), 0, 0);
        card.addView(hint);
        updateModes.run();
        // A null geometry shows the callback's error text. A failure inside setGeometry shows the
        // exception message, or a fallback text when that message is null.
        cache.get(kind, id, (geometry, error) -> {
            if (geometry == null) {
                viewer.setMessage(error);
                return;
            }
            try {
                viewer.setGeometry(geometry);
            } catch (Exception exception) {
                viewer.setMessage(exception.getMessage() == null
                        ? "Görünüm açılamadı."
                        : exception.getMessage());
            }
        });
        return card;
    }

    /**
     * The active mode gets a filled CHROME background with ON_CHROME medium text; the inactive one
     * gets a white background with a LINE_STRONG outline and regular INK text.
     */
    private static void setModeButton(Activity activity, Button button, boolean active) {
        button.setBackground(Ui.shape(activity, active ? Ui.CHROME : Color.WHITE,
                active ? Ui.CHROME : Ui.LINE_STRONG, Ui.RADIUS));
        button.setTextColor(active ? Ui.ON_CHROME : Ui.INK);
        button.setTypeface(active ? Ui.MEDIUM : Ui.REGULAR);
    }

    /**
     * Each call builds a new sheet and a new viewer card, then shows them.
     */
    static void showViewer(Activity activity, GeometryCache cache, String kind, String id,
                           String title, String subtitle) {
        Sheet sheet = new Sheet(activity, title, subtitle);
        sheet.add(viewer(activity, cache, kind, id));
        sheet.show();
    }
}
