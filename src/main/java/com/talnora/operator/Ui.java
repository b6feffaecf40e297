/*
 * Builds the app's views and drawables from static constants: a color palette, dp spacing steps,
 * corner radii and an sp type scale, all turned into pixels by dp at the moment a view is made.
 * Nearly every factory draws its background with shape, and every text helper goes through text.
 * The class keeps no mutable state, and each call returns new views and drawables. The buttons
 * layer a state list under a ripple, and withIcon puts IconSpan into a label. The tone method maps
 * a status string to a color pair for pill. The navItem method returns a NavItem whose badge stays
 * empty and hidden until count is called.
 */
package com.talnora.operator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tasarım dili — renk paleti, ölçüler, tipografi ve ortak görünüm fabrikaları.
 *
 * <p>Sayılar için tabular rakam ({@link #TABULAR}) kullanılır. Dolgu birimi 4 dp,
 * kart köşe yarıçapı 12 dp.
 */
final class Ui {
    /**
     * The private constructor stops instances being made, so every member is reached statically.
     */
    private Ui() {
    }

    /** Tabular rakam font özelliği. */
    static final String TABULAR = "tnum";

    // ---- Palet ----
    /** Tuval. */
    static final int CANVAS = 0xFFE9EDF2;
    /** Sakin yüzeyler — kartlar. */
    static final int SURFACE = 0xFFFFFFFF;
    /** İç boşluk yüzeyi. */
    static final int SURFACE_ALT = 0xFFF6F8FB;
    /** Ana metin. */
    static final int INK = 0xFF141C2B;
    /** İkincil metin. */
    static final int INK_SOFT = 0xFF485467;
    /** Üçüncül metin ve ikon. */
    static final int INK_FAINT = 0xFF6B778A;
    /** Bölücü çizgi. */
    static final int LINE = 0xFFD7DDE6;
    /** Güçlü çizgi. */
    static final int LINE_STRONG = 0xFFB8C1CE;
    /** Koyu lacivert panel zemini. */
    static final int CHROME = 0xFF0F1B30;
    /** Yardımcı lacivert. */
    static final int CHROME_SOFT = 0xFF223454;
    /** Koyu blok sınırı. */
    static final int CHROME_LINE = 0xFF3E5070;
    /** Koyu bloklar üzerinde metin ve ikon. */
    static final int ON_CHROME = 0xFFECF1F9;
    /** Koyu bloklar üzerinde ikincil metin ve ikon. */
    static final int ON_CHROME_SOFT = 0xFF9EADC6;
    /** Başlık zemini ve basılma dalgası tonu. */
    static final int HEADER_FILL = 0xFFE3E8EF;
    /** Marka vurgusu. */
    static final int ACCENT = 0xFF0B7A84;
    /** Birincil buton basılı durum. */
    static final int ACCENT_PRESSED = 0xFF096C75;
    /** Vurgu üzerindeki metin/ikon. */
    static final int ON_ACCENT = 0xFFFFFFFF;
    /** Vurgunun koyu varyantı. */
    static final int ACCENT_DEEP = 0xFF06575F;
    /** Vurgunun açık tonu. */
    static final int ACCENT_TINT = 0xFFDAEFF0;
    /** Satır üzerinde gezinme tonu. */
    static final int ROW_HOVER = 0xFFEEF8F8;
    /** Sayaç rozeti. */
    static final int BADGE = 0xFFE8A33D;

    /**
     * Used as the text color of danger buttons and pills and as the tint of the failure icon; it
     * comes first in the pair that tone returns for danger keywords.
     */
    static final int DANGER = 0xFFBE281C;
    /** Hata kenar çizgisi. */
    static final int DANGER_LINE = 0xFFEEB8B0;
    /** Hata açık ton. */
    static final int DANGER_TINT = 0xFFFDEAE7;
    /**
     * Foreground color of the pair that tone returns for the success keywords.
     */
    static final int OK = 0xFF168250;
    /** Başarı açık tonu. */
    static final int OK_TINT = 0xFFDDF0E6;
    /**
     * Foreground color of the warning pair from tone, and the color statusDot starts with.
     */
    static final int WARN = 0xFFB27200;
    /** Uyarı açık tonu. */
    static final int WARN_TINT = 0xFFFFF1D6;

    // ---- Teknik çizim renkleri ----
    static final int DRAW_PAPER = 0xFFFFFFFF;
    static final int DRAW_GRID = 0xFFF2F5F8;
    static final int DRAW_OUTLINE = 0xFF27394C;
    static final int DRAW_DIM = 0xFF1464B1;
    static final int DRAW_AXIS = 0xFF8C9CAF;

    // ---- 3B sahne renkleri ----
    static final int MESH_BODY = 0xFFE1E7EE;
    static final int MESH_CUTTER = 0xFFFFD240;
    static final int MESH_EDGE = 0xFF4C5868;

    static final int DRAW_CUTTER = 0xFFF6C234;
    static final int DRAW_SHANK = 0xFFABB3BD;
    static final int DRAW_HOLDER = 0xFFACB9C6;

    // ---- Açılış ekranı paleti ----
    static final int SPLASH_VOID = 0xFF05070C;
    static final int SPLASH_TRACE = 0xFF29E3EC;
    static final int SPLASH_DIM = 0xFF5B6B80;
    static final int SPLASH_TRACK = 0xFF1C2533;

    // ---- Ölçü (dp cinsinden) ----
    static final int S1 = 4;
    /**
     * Spacing steps in dp, always passed through dp before use: four-dp steps from S1 to S4, then
     * S5 at 24.
     */
    static final int S2 = 8;
    static final int S3 = 12;
    static final int S4 = 16;
    static final int S5 = 24;

    /** Dokunmatik kontrollerin yüksekliği. */
    static final int CONTROL = 48;
    /** Kontrol köşe yarıçapı. */
    static final int RADIUS = 8;
    /**
     * Used by card, rowBackground and the plain tile background, so cards and tappable rows share
     * one corner.
     */
    static final int CARD_RADIUS = 12;
    /** Alt sayfa köşe yarıçapı. */
    static final int SHEET_RADIUS = 20;
    /** Kapsül (hap) köşe yarıçapı. */
    static final int PILL = 18;
    /** Yüzey gölgesi. */
    static final float ELEVATION = 1.5f;

    // ---- Tipografi basamakları (sp) ----
    static final int DISPLAY = 24;
    /**
     * Type scale in sp; setTextSize with a bare number reads the value as sp, so text follows the
     * user's font scale.
     */
    static final int TITLE = 19;
    static final int BODY = 15;
    static final int SMALL = 13;
    static final int CAPTION = 12;

    /**
     * Created once when the class loads and shared by every text view; text picks between the two
     * through its medium flag.
     */
    static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Locale TR = new Locale("tr");

    /**
     * Multiplies by the display density, adds 0.5 and truncates, which rounds non-negative values
     * to the nearest pixel. For example, ELEVATION 1.5 dp at density 2.75 gives 4.125 + 0.5 =
     * 4.625, which becomes 4 px.
     */
    static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Builds a rounded rectangle in the given fill. A stroke of 0, which also equals
     * Color.TRANSPARENT, means no border at all, so callers pass 0 or TRANSPARENT to leave the
     * outline off.
     */
    static GradientDrawable shape(Context context, int fill, int stroke, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        if (stroke != 0) {
            // The border stays at least one pixel wide even if rounding ever gives zero at very
            // low densities.
            drawable.setStroke(Math.max(1, dp(context, 1)), stroke);
        }
        return drawable;
    }

    /**
     * Size to content on both axes; the returned params can be changed before use, as the empty,
     * loading and failure helpers do with topMargin.
     */
    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * Full parent width with content height, the usual params for stacked rows in a vertical
     * LinearLayout.
     */
    static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * A zero width with weight 1 makes siblings split the leftover width evenly, not share it by
     * content size.
     */
    static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    /**
     * Full width plus a bottom margin of gap dp; field and buttonRow attach these params to their
     * own group.
     */
    static LinearLayout.LayoutParams below(Context context, int gap) {
        LinearLayout.LayoutParams params = fill();
        params.bottomMargin = dp(context, gap);
        return params;
    }

    /**
     * Base of every text helper. setTextSize reads sp as scaled pixels, and the 1.12 multiplier
     * adds twelve percent of line height. A view-level medium flag picks MEDIUM, otherwise
     * REGULAR.
     */
    static TextView text(Context context, String value, int sp, int color, boolean medium) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(medium ? MEDIUM : REGULAR);
        view.setLineSpacing(0, 1.12f);
        view.setIncludeFontPadding(true);
        return view;
    }

    /** Gövde metni. */
    static TextView body(Context context, String value) {
        return text(context, value, BODY, INK, false);
    }

    /** Vurgulu gövde. */
    static TextView strong(Context context, String value) {
        return text(context, value, BODY, INK, true);
    }

    /** İkincil açıklama. */
    static TextView small(Context context, String value) {
        return text(context, value, SMALL, INK_SOFT, false);
    }

    /** Üçüncül bilgi. */
    static TextView faint(Context context, String value) {
        return text(context, value, SMALL, INK_FAINT, false);
    }

    /** Etiket ve kısa başlık. */
    static TextView caption(Context context, String value) {
        return text(context, value, CAPTION, INK_SOFT, true);
    }

    /** Kart başlığı. */
    static TextView title(Context context, String value) {
        return text(context, value, TITLE, INK, true);
    }

    /**
     * Vertical container with no gravity set, used as the root of cards, headings, fields and the
     * state screens.
     */
    static LinearLayout vertical(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }

    /**
     * Children are centered vertically by default; pair and tiles override this to TOP.
     */
    static LinearLayout horizontal(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        return root;
    }

    /** Sakin yüzey — beyaz gövde, ince çizgi, hafif gölge. */
    static LinearLayout card(Context context) {
        // Pads S4 on all four sides. The elevation goes through dp and so becomes whole pixels:
        // 1.5 dp at density 2 gives 3 px.
        LinearLayout root = vertical(context);
        root.setBackground(shape(context, SURFACE, LINE, CARD_RADIUS));
        root.setElevation(dp(context, ELEVATION));
        root.setPadding(dp(context, S4), dp(context, S4), dp(context, S4), dp(context, S4));
        return root;
    }

    /** Dokunulabilir satır zemini. */
    static Drawable rowBackground(Context context) {
        // Having no mask, the ripple is clipped to its content layer, the rounded card shape, so
        // the press tone never spills past the corners.
        return new RippleDrawable(
                ColorStateList.valueOf(HEADER_FILL),
                shape(context, SURFACE, LINE, CARD_RADIUS),
                null
        );
    }

    /** Zeminsiz, yalnız basılınca dalgalanan yüzey. */
    static Drawable pressable(Context context) {
        // Nothing is drawn at rest. The black shape is only a mask, where only its alpha counts,
        // so the press ripple stays inside RADIUS corners.
        return new RippleDrawable(
                ColorStateList.valueOf(HEADER_FILL),
                null,
                shape(context, Color.BLACK, 0, RADIUS)
        );
    }

    /** İçe gömülü yüzey; {@link #SURFACE_ALT} zeminde çizgi alır. */
    static GradientDrawable inset(Context context, int fill) {
        // Uses a fixed 10 dp radius. A border is drawn only when the fill is exactly SURFACE_ALT;
        // any other fill gets no stroke.
        return shape(context, fill, fill == SURFACE_ALT ? LINE : 0, 10);
    }

    /** Sabit boyutlu, renklendirilmiş ikon. */
    static ImageView icon(Context context, int drawable, int tint, int sizeDp) {
        // The tint replaces the drawable's own colors. The params are for a LinearLayout parent,
        // and iconBadge overrides them with FrameLayout params when it adds the view. The icon is
        // marked as not important for accessibility; iconButton turns that back on.
        ImageView view = new ImageView(context);
        view.setImageResource(drawable);
        view.setImageTintList(ColorStateList.valueOf(tint));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp)));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /** Daire içinde merkezlenmiş ikon. */
    static FrameLayout iconBadge(Context context, int drawable, int tint, int fill, int sizeDp) {
        // The frame sets no size of its own, so callers size it through layout params; the empty
        // and failure helpers use 56 dp and tile uses 32 dp.
        FrameLayout frame = new FrameLayout(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(fill);
        frame.setBackground(circle);
        // İkon dairenin yarısı kadar.
        int iconSize = Math.round(sizeDp * 0.5f);
        frame.addView(icon(context, drawable, tint, iconSize), new FrameLayout.LayoutParams(
                dp(context, iconSize),
                dp(context, iconSize),
                Gravity.CENTER
        ));
        return frame;
    }

    /** Yalnız ikonla gösterilen eylem; erişilebilirlik için etiket taşır. */
    static ImageView iconButton(Context context, int drawable, int tint, String label,
                                View.OnClickListener onClick) {
        // A CONTROL-sized view less 12 dp padding on each side leaves a 24 dp area for the
        // drawable inside a 48 dp touch target.
        ImageView view = icon(context, drawable, tint, CONTROL);
        view.setPadding(dp(context, S3), dp(context, S3), dp(context, S3), dp(context, S3));
        // Restores accessibility that icon turned off, so the label is read out as the content
        // description.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setContentDescription(label);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.BLACK);
        // The ripple has no content and an oval mask, so it shows only while pressed and stays
        // circular.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(HEADER_FILL), null, circle));
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(onClick);
        return view;
    }

    /**
     * Genişleyebilir bölümün durumunu metin yerine açık/kapalı ok ikonuyla gösterir.
     */
    static void chevron(TextView view, boolean expanded) {
        // Does nothing if the resource can't be loaded, and then leaves the view's text as it was.
        Context context = view.getContext();
        Drawable drawable = context.getDrawable(expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
        if (drawable == null) {
            return;
        }
        // mutate gives this drawable its own state, so the tint doesn't reach other users of the
        // same resource.
        drawable = drawable.mutate();
        drawable.setTint(INK_SOFT);
        view.setText("");
        int size = dp(context, S3);
        // The text is cleared and the arrow becomes the background, inset by S3 on every side, so
        // it scales with the view's size. Each call replaces the previous background.
        view.setBackground(new InsetDrawable(drawable, size));
    }

    /** Bölüm ayırıcısı. */
    static View divider(Context context, int verticalGap) {
        // The line is at least one pixel high, and the same gap is applied above and below it.
        View line = new View(context);
        line.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(context, 1))
        );
        params.topMargin = dp(context, verticalGap);
        params.bottomMargin = dp(context, verticalGap);
        line.setLayoutParams(params);
        return line;
    }

    /** Başlık ve isteğe bağlı alt satır. */
    static LinearLayout heading(Context context, String name, String subtitle) {
        LinearLayout head = vertical(context);
        head.addView(title(context, name));
        // The subtitle row is added only for a non-null, non-empty subtitle; the title itself is
        // always added.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = faint(context, subtitle);
            subtitleView.setPadding(0, dp(context, 2), 0, 0);
            head.addView(subtitleView);
        }
        head.setPadding(0, dp(context, S1), 0, dp(context, S3));
        return head;
    }

    /**
     * Buton; zemin, çizgi, metin ve basılma rengi {@link Kind} türüne göre seçilir.
     */
    static Button button(Context context, String label, Kind kind, View.OnClickListener click) {
        // A null click leaves the button with no listener. Bare text size BODY is read as sp.
        // Vertical padding is zero, so the height comes from the CONTROL minimum.
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(BODY);
        button.setTypeface(kind == Kind.PRIMARY ? MEDIUM : REGULAR);
        // Removing the state list animator stops the default raise on press, and together with
        // zero elevation keeps the button flat.
        button.setStateListAnimator(null);
        button.setElevation(0);
        // TextView's setMinHeight and View's setMinimumHeight are separate minimums, so both are
        // set to CONTROL; the width minimums are both zeroed so weighted rows can shrink buttons
        // below the platform default.
        button.setMinHeight(dp(context, CONTROL));
        button.setMinimumHeight(dp(context, CONTROL));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // QUIET buttons get S2 side padding and the others S4.
        button.setPadding(dp(context, kind == Kind.QUIET ? S2 : S4), 0,
                dp(context, kind == Kind.QUIET ? S2 : S4), 0);
        button.setLetterSpacing(0.01f);

        int color;
        int textColor;
        int bottomColor;
        int pressed;
        // Picks four colors per kind: fill, border, text and ripple. SECONDARY has no case of its
        // own and takes the default branch. bottomColor is the stroke around the whole rounded
        // shape, not only its lower edge.
        switch (kind) {
            case PRIMARY:
                color = ACCENT;
                textColor = ON_ACCENT;
                bottomColor = ACCENT;
                pressed = ACCENT_PRESSED;
                break;
            // In a switch on the enum this label means Kind.DANGER, not the int color constant of
            // the same name.
            case DANGER:
                color = DANGER_TINT;
                textColor = DANGER;
                bottomColor = DANGER_LINE;
                pressed = DANGER_LINE;
                break;
            case QUIET:
                // Color.TRANSPARENT is 0, so shape adds no border for QUIET and only the pressed
                // ripple shows.
                color = Color.TRANSPARENT;
                textColor = ACCENT_DEEP;
                bottomColor = Color.TRANSPARENT;
                pressed = ACCENT_TINT;
                break;
            default:
                color = SURFACE;
                textColor = INK;
                bottomColor = LINE_STRONG;
                pressed = HEADER_FILL;
                break;
        }
        // A StateListDrawable takes the first entry that matches, and the empty state set matches
        // anything, so the disabled entry must come first or it could never be chosen.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, shape(context,
                kind == Kind.QUIET ? Color.TRANSPARENT : CANVAS,
                kind == Kind.QUIET ? Color.TRANSPARENT : LINE,
                RADIUS));
        states.addState(new int[0], shape(context, color, bottomColor, RADIUS));
        // The pressed tone ripples over the state list. The black rounded mask keeps the ripple
        // inside the corners even for QUIET, whose content is transparent.
        Drawable background = new RippleDrawable(
                ColorStateList.valueOf(pressed),
                states,
                shape(context, Color.BLACK, 0, RADIUS)
        );
        button.setBackground(background);
        // Same ordering rule as the drawable: disabled comes first and shows INK_FAINT, and any
        // other state shows the kind's text color.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{INK_FAINT, textColor}
        ));
        if (click != null) {
            button.setOnClickListener(click);
        }
        return button;
    }

    /** İkonlu buton — ikon metin rengini alır. */
    static Button button(Context context, String label, Kind kind, int drawable,
                         View.OnClickListener click) {
        // Builds the plain button first, then swaps its text for the spannable with the icon, so
        // all colors and padding come from the base overload.
        Button button = button(context, label, kind, click);
        button.setText(withIcon(context, drawable, label));
        return button;
    }

    /** Drawable'ı rengi metinle senkron kalan satır içi ikona çevirir. */
    static CharSequence withIcon(Context context, int drawable, String label) {
        // If the drawable can't be loaded, the plain label is returned and the button shows text
        // only.
        Drawable source = context.getDrawable(drawable);
        if (source == null) {
            return label;
        }
        // The two leading spaces are placeholders: index 0 is replaced by the icon span and index
        // 1 by a zero-width span.
        SpannableString value = new SpannableString("  " + label);
        // BODY + 3 is converted as dp, not sp, so the icon keeps its size under font scaling. At
        // density 2 the icon is 36 px and the S2 gap 16 px, so the first character takes 52 px.
        int size = dp(context, BODY + 3);
        value.setSpan(new IconSpan(source.mutate(), size, dp(context, S2)), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // İkinci boşluk genişlik almaz; aralığı ikonun boşluğu verir.
        value.setSpan(new ReplacementSpan() {
            @Override
            public int getSize(Paint paint, CharSequence text, int start, int end,
                               Paint.FontMetricsInt fm) {
                return 0;
            }

            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                             int top, int y, int bottom, Paint paint) {
            }
        }, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return value;
    }

    /**
     * Draws a drawable in place of one character. It takes the width of the drawable plus a gap
     * and leaves the line's font metrics unchanged, so the line height still comes from the text.
     */
    private static final class IconSpan extends ReplacementSpan {
        private final Drawable drawable;
        private final int size;
        private final int gap;

        IconSpan(Drawable drawable, int size, int gap) {
            this.drawable = drawable;
            this.size = size;
            this.gap = gap;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            // The gap is reserved width only; draw sets bounds for size alone, so the gap stays
            // empty to the right of the icon.
            return size + gap;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            // The baseline is y, ascent is negative and descent positive, so this is the middle of
            // the glyph box. With y 100, ascent -30 and descent 8, the center is 100 - 11 = 89,
            // and a 36 px icon gets a top of round(71) = 71.
            float textCenter = y + (paint.ascent() + paint.descent()) / 2f;
            int left = Math.round(x);
            int iconTop = Math.round(textCenter - size / 2f);
            drawable.setBounds(left, iconTop, left + size, iconTop + size);
            // Tinting from the paint on every draw makes the icon follow the current text color,
            // including INK_FAINT when the button is disabled.
            drawable.setTint(paint.getColor());
            drawable.draw(canvas);
        }
    }

    /**
     * Full width, a fixed CONTROL height and an S2 gap below, for a single button stacked in a
     * vertical layout.
     */
    static LinearLayout.LayoutParams buttonParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, CONTROL));
        params.bottomMargin = dp(context, S2);
        return params;
    }

    /** Butonları eşit genişlikte yan yana dizen satır. */
    static LinearLayout buttonRow(Context context, Button... buttons) {
        // Each button gets zero width with weight 1, so all share the row equally. An S2 left
        // margin is added from the second button on, so there is space only between buttons and
        // none at the outer edges. An empty array gives an empty row.
        LinearLayout row = horizontal(context);
        for (int i = 0; i < buttons.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(context, CONTROL), 1);
            if (i > 0) {
                params.leftMargin = dp(context, S2);
            }
            row.addView(buttons[i], params);
        }
        // The row carries its own params, which are used when the caller adds it without passing
        // params.
        row.setLayoutParams(below(context, S2));
        return row;
    }

    /** Giriş alanı zemini — odakta vurgu, normalde sakin çizgi. */
    static Drawable fieldBackground(Context context) {
        StateListDrawable states = new StateListDrawable();
        // shape first adds a 1 dp accent border, and the next line widens it to 2 dp for the
        // focused state.
        GradientDrawable focused = shape(context, SURFACE, ACCENT, RADIUS);
        focused.setStroke(dp(context, 2), ACCENT);
        // The focused entry comes before the catch-all empty state set so that it can win;
        // unfocused fields show a 1 dp LINE_STRONG border.
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[0], shape(context, SURFACE, LINE_STRONG, RADIUS));
        return states;
    }

    /** Metin girişi. */
    static EditText input(Context context, String hint, String value, boolean secret) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setText(value);
        field.setSingleLine(true);
        field.setTextSize(BODY);
        field.setTextColor(INK);
        field.setHintTextColor(INK_FAINT);
        field.setTypeface(REGULAR);
        // Only secret fields get the password input type; other fields keep EditText's default
        // input type.
        if (secret) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        field.setBackground(fieldBackground(context));
        // Vertical padding is zero, so the CONTROL minimum height and the single-line setting set
        // the field's height.
        field.setPadding(dp(context, S3), 0, dp(context, S3), 0);
        field.setMinHeight(dp(context, CONTROL));
        field.setMinimumHeight(dp(context, CONTROL));
        return field;
    }

    /** Metin alanının başına soluk bir ikon ekler. */
    static void leading(TextView field, int drawable) {
        Context context = field.getContext();
        // Returns without change if the resource can't be loaded.
        Drawable source = context.getDrawable(drawable);
        if (source == null) {
            return;
        }
        Drawable icon = source.mutate();
        icon.setTint(INK_FAINT);
        int size = dp(context, 20);
        // Drawables passed to setCompoundDrawablesRelative are drawn at their own bounds, so the
        // size must be set first. The relative call puts the icon at the start side, which moves
        // to the right in right-to-left layouts, and clears the other three sides.
        icon.setBounds(0, 0, size, size);
        field.setCompoundDrawablesRelative(icon, null, null, null);
        field.setCompoundDrawablePadding(dp(context, 10));
    }

    /** Üst etiketli alan. */
    static LinearLayout field(Context context, String label, View control) {
        // The caption sits above the control with an S1 gap. The control fills the group's width,
        // and the group ends with an S3 margin below.
        LinearLayout group = vertical(context);
        TextView heading = caption(context, label);
        heading.setPadding(0, 0, 0, dp(context, S1));
        group.addView(heading);
        group.addView(control, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        group.setLayoutParams(below(context, S3));
        return group;
    }

    /**
     * Seçim alanı — Spinner yerine, giriş alanı görünümünde dokunulabilir bir metin.
     */
    static TextView choice(Context context, String value, View.OnClickListener open) {
        // The down-arrow character is added to the value here. Text set later with setText
        // replaces it, so callers who update the value must add it back.
        TextView field = text(context, value + "  ▾", BODY, INK, false);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setBackground(fieldBackground(context));
        field.setPadding(dp(context, S3), 0, dp(context, S3), 0);
        field.setSingleLine(true);
        field.setMinHeight(dp(context, CONTROL));
        field.setEllipsize(TextUtils.TruncateAt.END);
        field.setClickable(true);
        field.setFocusable(true);
        field.setOnClickListener(open);
        return field;
    }

    /**
     * Süzgeç çipi — seçili olan vurgu tonlu zemin ve vurgu çizgisiyle ayrışır.
     */
    static TextView chip(Context context, String label, boolean selected,
                         View.OnClickListener onClick) {
        // The selected flag drives text color, weight (medium when selected), fill, border and
        // ripple tone at once. Tabular digits keep a count inside the label at a steady width.
        TextView chip = text(context, label, SMALL,
                selected ? INK : INK_SOFT, selected);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setFontFeatureSettings(TABULAR);
        chip.setPadding(dp(context, S3), 0, dp(context, S3), 0);
        chip.setMinHeight(dp(context, 36));
        Drawable background = shape(context,
                selected ? ACCENT_TINT : SURFACE,
                selected ? ACCENT : LINE,
                PILL);
        // With no mask, the ripple is clipped to the pill shape. It uses ACCENT for a selected
        // chip and HEADER_FILL otherwise.
        chip.setBackground(new RippleDrawable(
                ColorStateList.valueOf(selected ? ACCENT : HEADER_FILL),
                background,
                null));
        chip.setClickable(true);
        chip.setSelected(selected);
        chip.setOnClickListener(onClick);
        return chip;
    }

    /** Sekme — seçili olanın altında vurgu renginde bir çizgi bulunur. */
    static TextView tab(Context context, String label, boolean selected,
                        View.OnClickListener onClick) {
        // Only the selected tab gets the CHROME color and medium weight; the others use INK_SOFT
        // in the regular face.
        TextView tab = text(context, label, BODY, selected ? CHROME : INK_SOFT, selected);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setEllipsize(TextUtils.TruncateAt.END);
        tab.setFontFeatureSettings(TABULAR);
        tab.setPadding(dp(context, S3), 0, dp(context, S3), 0);
        tab.setMinHeight(dp(context, 44));
        Drawable background;
        // A selected tab stacks a bordered rounded surface and the accent bar. Layer 1 is the bar,
        // placed at the bottom, stretched across, 3 dp high and inset S3 on each side, so it is 24
        // dp narrower than the tab.
        if (selected) {
            GradientDrawable seat = new GradientDrawable();
            seat.setColor(ACCENT);
            seat.setCornerRadius(dp(context, 2));
            LayerDrawable layered = new LayerDrawable(new Drawable[]{
                    shape(context, SURFACE, LINE, RADIUS), seat
            });
            layered.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
            layered.setLayerHeight(1, dp(context, 3));
            layered.setLayerInsetLeft(1, dp(context, S3));
            layered.setLayerInsetRight(1, dp(context, S3));
            background = layered;
        } else {
            // The stroke is TRANSPARENT, which is 0, so unselected tabs have no border and show
            // only the ripple when pressed.
            background = shape(context, Color.TRANSPARENT, Color.TRANSPARENT, RADIUS);
        }
        tab.setBackground(new RippleDrawable(
                ColorStateList.valueOf(HEADER_FILL), background,
                shape(context, Color.BLACK, 0, RADIUS)));
        tab.setClickable(true);
        tab.setSelected(selected);
        tab.setOnClickListener(onClick);
        return tab;
    }

    /**
     * Üst çubuktaki etkin rol çipi.
     *
     * <p>Değiştirilebilir olduğunda aşağı ok gösterir, dokunulabilir olur ve erişilebilirlik
     * metni rol değiştirme eylemini anlatır; aksi hâlde aynı görünüm statik kalır.
     */
    static TextView roleChip(Context context, String role, boolean switchable,
                             View.OnClickListener onClick) {
        TextView chip = text(context, role, CAPTION, ON_CHROME, true);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        // The end padding drops to S2 when an arrow is added at the end, because the compound
        // drawable padding adds space of its own.
        chip.setPadding(dp(context, S3), 0, dp(context, switchable ? S2 : S3), 0);
        chip.setMinHeight(dp(context, 32));
        // A static chip is not clickable or focusable and gets no content description, so screen
        // readers read only its text.
        if (switchable) {
            Drawable source = context.getDrawable(R.drawable.ic_expand_more);
            if (source != null) {
                Drawable arrow = source.mutate();
                arrow.setTint(ON_CHROME_SOFT);
                int size = dp(context, 16);
                arrow.setBounds(0, 0, size, size);
                chip.setCompoundDrawablesRelative(null, null, arrow, null);
                chip.setCompoundDrawablePadding(dp(context, 2));
            }
            chip.setClickable(true);
            chip.setFocusable(true);
            chip.setOnClickListener(onClick);
            chip.setContentDescription("Etkin rol " + role + ", rol değiştir");
        }
        // The background is set whether or not the chip is switchable; without a click listener
        // the ripple is never triggered.
        chip.setBackground(new RippleDrawable(
                ColorStateList.valueOf(CHROME_LINE),
                shape(context, CHROME_SOFT, CHROME_LINE, PILL),
                null));
        return chip;
    }

    /** Durum noktası; başlangıçta uyarı renginde. Renk çağıranındır. */
    static View statusDot(Context context) {
        // The dot has no size of its own, so the caller must give it one through layout params.
        View dot = new View(context);
        setDot(dot, WARN);
        return dot;
    }

    /**
     * Builds a new oval each call, so calling it again just replaces the color; the ring is a
     * CHROME_SOFT stroke at least one pixel wide.
     */
    static void setDot(View dot, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        shape.setStroke(Math.max(1, dp(dot.getContext(), 2)), CHROME_SOFT);
        dot.setBackground(shape);
    }

    /**
     * ISO zaman damgasını {@code gg.aa.yyyy ss:dd} biçimine çevirir. Tanınmayan biçim
     * özgün haliyle döner.
     */
    static String date(String iso) {
        // Null gives an empty string, not null.
        if (iso == null) {
            return "";
        }
        // The pattern needs a four-digit year, two-digit month and day, T or a space, then hour
        // and minute; anything after that, such as seconds or a zone, is dropped with no time zone
        // conversion. The string is trimmed before matching, but an unmatched string comes back
        // untrimmed.
        Matcher value = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2}).*")
                .matcher(iso.trim());
        if (!value.matches()) {
            return iso;
        }
        // Groups are reordered from YYYY-MM-DDTHH:MM into DD.MM.YYYY HH:MM.
        return value.group(3) + "." + value.group(2) + "." + value.group(1)
                + " " + value.group(4) + ":" + value.group(5);
    }

    /** Yatay kaydırılabilen dizi. */
    static HorizontalScrollView scroller(Context context, LinearLayout content) {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        // The scrollbar is hidden, and clipToPadding off lets content draw into any padding the
        // caller sets. The content is added with default params.
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.addView(content);
        return scroll;
    }

    /**
     * Wraps content and adds an S2 right margin for items in a horizontal row; the last item gets
     * the margin too.
     */
    static LinearLayout.LayoutParams gap(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = dp(context, S2);
        return params;
    }

    /**
     * Durum metninden iki ton çıkarır: [ön plan, zemin].
     *
     * <p>Küçük harfe çevirme {@link #TR} ile yapılır. Sıra: tehlike, uyarı, başarı;
     * hiçbiri eşleşmezse nötr.
     */
    static int[] tone(String status) {
        String value = status == null ? "" : status.toLowerCase(TR);
        if (value.contains("kırık") || value.contains("hurda")
                || value.contains("iptal") || value.contains("uyumsuz")
                || value.contains("eksik") || value.contains("reddedildi")) {
            return new int[]{DANGER, DANGER_TINT};
        }
        if (value.contains("bekl") || value.contains("bileme") || value.contains("taslak")
                || value.contains("atölye")) {
            return new int[]{WARN, WARN_TINT};
        }
        if (value.contains("takımhane") || value.contains("tamam") || value.contains("kabul")
                || value.contains("hazır") || value.contains("teslim alındı")
                || value.contains("makinede")) {
            return new int[]{OK, OK_TINT};
        }
        // Null, empty and unrecognized statuses all get the neutral pair.
        return new int[]{INK_SOFT, HEADER_FILL};
    }

    /** Durum hapı — {@link #tone} renkleriyle, başında aynı renkte bir nokta. */
    static TextView pill(Context context, String status) {
        // The end padding is 2 dp wider than the start padding. The pill has no border because its
        // stroke is 0.
        int[] tone = tone(status);
        TextView pill = text(context, status, CAPTION, tone[0], true);
        pill.setSingleLine(true);
        pill.setEllipsize(TextUtils.TruncateAt.END);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(context, S2), dp(context, 3), dp(context, S2 + 2), dp(context, 3));
        pill.setBackground(shape(context, tone[1], 0, PILL));
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(tone[0]);
        int size = dp(context, 6);
        // Bounds must be set for relative compound drawables, so the 6 dp dot is sized here and
        // placed at the start before the text.
        dot.setBounds(0, 0, size, size);
        pill.setCompoundDrawablesRelative(dot, null, null, null);
        pill.setCompoundDrawablePadding(dp(context, S1 + 2));
        return pill;
    }

    /** Sayaç rozeti; değeri {@link #count} ile ayarlanır. */
    static TextView badge(Context context) {
        // Starts with empty text until count fills it in. The literal 11 is smaller than any step
        // of the type scale.
        TextView badge = text(context, "", 11, CHROME, true);
        badge.setGravity(Gravity.CENTER);
        // Font padding is dropped so the digits fit the 18 dp height navItem gives the badge.
        badge.setIncludeFontPadding(false);
        badge.setFontFeatureSettings(TABULAR);
        badge.setPadding(dp(context, S1), 0, dp(context, S1), 0);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(BADGE);
        pill.setCornerRadius(dp(context, 10));
        pill.setStroke(Math.max(1, dp(context, 1.5f)), Color.WHITE);
        badge.setBackground(pill);
        // With an 18 dp minimum width and a 10 dp radius, a single digit shows as a near-round
        // badge, and longer text such as 99+ stretches it into a pill.
        badge.setMinWidth(dp(context, 18));
        return badge;
    }

    /** Meta satırı: solda etiket, sağda tabular değer. */
    static LinearLayout pair(Context context, String key, String value) {
        // Gravity TOP keeps a label and a value that wrap to different line counts aligned at
        // their first line.
        LinearLayout row = horizontal(context);
        row.setGravity(Gravity.TOP);
        TextView k = text(context, key, SMALL, INK_SOFT, false);
        TextView v = text(context, value, SMALL, INK, true);
        v.setGravity(Gravity.END);
        v.setFontFeatureSettings(TABULAR);
        // Both widths are zero, so the key takes 1.1 / 2.1, about 52 percent, of the row and the
        // value the rest.
        row.addView(k, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f));
        row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setPadding(0, dp(context, 5), 0, dp(context, 5));
        return row;
    }

    /** Boş durum — varsayılan gelen kutusu ikonuyla. */
    static LinearLayout empty(Context context, String text) {
        return empty(context, text, R.drawable.ic_inbox);
    }

    /** Boş durum — ikon ve açıklama. */
    static LinearLayout empty(Context context, String text, int drawable) {
        LinearLayout root = vertical(context);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(context, S4), dp(context, S5), dp(context, S4), dp(context, S5));
        // The badge is 56 dp, so iconBadge gives a 28 dp icon on a SURFACE_ALT circle.
        root.addView(iconBadge(context, drawable, INK_FAINT, SURFACE_ALT, 56),
                new LinearLayout.LayoutParams(dp(context, 56), dp(context, 56)));
        TextView message = text(context, text, SMALL, INK_SOFT, false);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = wrap();
        messageParams.topMargin = dp(context, S3);
        root.addView(message, messageParams);
        return root;
    }

    /** Yükleme durumu — belirsiz ilerleme göstergesi ve açıklama. */
    static LinearLayout loading(Context context, String text) {
        LinearLayout root = vertical(context);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(context, S4), dp(context, S5), dp(context, S4), dp(context, S5));
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        // The spinner is fixed at 40 dp and tinted ACCENT, with the message S3 below it.
        root.addView(spinner, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));
        TextView message = text(context, text, SMALL, INK_SOFT, false);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = wrap();
        messageParams.topMargin = dp(context, S3);
        root.addView(message, messageParams);
        return root;
    }

    /** Ulaşılamadı durumu — hata ikonu, neden ve "Yeniden dene" butonu. */
    static LinearLayout failure(Context context, String reason, View.OnClickListener retry) {
        LinearLayout root = vertical(context);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Uses S5 above but only S4 below, with the full-width retry button as the last child.
        root.setPadding(dp(context, S4), dp(context, S5), dp(context, S4), dp(context, S4));
        root.addView(iconBadge(context, R.drawable.ic_error, DANGER, DANGER_TINT, 56),
                new LinearLayout.LayoutParams(dp(context, 56), dp(context, 56)));
        TextView message = text(context, "Merkeze ulaşılamadı", BODY, INK, true);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = wrap();
        messageParams.topMargin = dp(context, S3);
        root.addView(message, messageParams);
        TextView because = text(context, reason, SMALL, INK_SOFT, false);
        because.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams becauseParams = wrap();
        becauseParams.topMargin = dp(context, S1);
        becauseParams.bottomMargin = dp(context, S4);
        root.addView(because, becauseParams);
        // A null retry gives a button with no listener, since button only attaches non-null
        // listeners.
        root.addView(button(context, "Yeniden dene", Kind.PRIMARY, R.drawable.ic_refresh, retry),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, CONTROL)));
        return root;
    }

    /**
     * Sayı kutusu — ikon, büyük sayı ve etiket. Dinleyici verilirse dokunulabilir olur.
     */
    static LinearLayout tile(Context context, int icon, int number, String caption,
                             int active, int activeTint, View.OnClickListener open) {
        LinearLayout root = vertical(context);
        int pad = dp(context, S3);
        root.setPadding(pad, pad, pad, pad);
        // Yalnız açılacak yeri olan kutu dokunma zemini alır.
        root.setBackground(open == null
                ? shape(context, SURFACE, LINE, CARD_RADIUS)
                : rowBackground(context));
        root.setElevation(dp(context, ELEVATION));
        // Sıfırdan büyük değer verilen renklerle, sıfır soluk tonlarla gösterilir.
        boolean live = number > 0;
        FrameLayout marker = iconBadge(context, icon,
                live ? active : INK_FAINT,
                live ? activeTint : SURFACE_ALT,
                32);
        root.addView(marker, new LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)));
        TextView figure = text(context, String.valueOf(number), DISPLAY,
                live ? INK : INK_FAINT, true);
        figure.setFontFeatureSettings(TABULAR);
        figure.setIncludeFontPadding(false);
        LinearLayout.LayoutParams figureParams = wrap();
        figureParams.topMargin = dp(context, S2);
        root.addView(figure, figureParams);
        TextView legend = text(context, caption, CAPTION, INK_SOFT, false);
        legend.setMaxLines(2);
        legend.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams legendParams = wrap();
        legendParams.topMargin = dp(context, 2);
        root.addView(legend, legendParams);
        // The description reads the caption and then the number, so screen readers get both parts
        // as one phrase.
        root.setContentDescription(caption + ": " + number);
        if (open != null) {
            root.setClickable(true);
            root.setFocusable(true);
            root.setOnClickListener(open);
        }
        return root;
    }

    /** Kutuları eşit genişlikte yan yana oturtur. */
    static LinearLayout tiles(Context context, View... views) {
        // Each tile gets zero width and weight 1. With MATCH_PARENT height inside a row sized to
        // its content, LinearLayout stretches each tile to the tallest one, so a row of tiles is
        // even.
        LinearLayout row = horizontal(context);
        row.setGravity(Gravity.TOP);
        // Baseline alignment is turned off so tiles are placed by the TOP gravity, not shifted to
        // line up their text baselines.
        row.setBaselineAligned(false);
        for (int i = 0; i < views.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (i > 0) {
                params.leftMargin = dp(context, S2);
            }
            row.addView(views[i], params);
        }
        return row;
    }

    /** Alt gezinme öğesi ve sayaç rozeti. */
    static final class NavItem {
        /**
         * Holds the item's root view and its badge together, so callers can update the counter
         * through count without searching the view tree.
         */
        final LinearLayout view;
        final TextView badge;

        NavItem(LinearLayout view, TextView badge) {
            this.view = view;
            this.badge = badge;
        }
    }

    /**
     * Alt gezinme öğesi — ikon üstte, etiket altta, sayaç rozeti sağ üstte. Seçili öğenin
     * ikonu vurgu tonlu bir hap içinde durur.
     */
    static NavItem navItem(Context context, int drawable, String label, boolean selected,
                           View.OnClickListener onClick) {
        // The view nests from the outside in: the item, a 64 by 32 dp frame, a 56 by 32 dp slot
        // tinted only when selected, then a 24 dp icon. The badge sits in the outer frame, so it
        // can reach past the tinted slot.
        LinearLayout item = vertical(context);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(0, dp(context, S2), 0, dp(context, S1 + 2));
        item.setMinimumHeight(dp(context, 64));

        FrameLayout pill = new FrameLayout(context);
        LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(
                dp(context, 64), dp(context, 32));
        FrameLayout slot = new FrameLayout(context);
        if (selected) {
            slot.setBackground(shape(context, ACCENT_TINT, 0, RADIUS * 2));
        }
        slot.addView(icon(context, drawable, selected ? ACCENT_DEEP : INK_SOFT, 24),
                new FrameLayout.LayoutParams(dp(context, 24), dp(context, 24), Gravity.CENTER));
        pill.addView(slot, new FrameLayout.LayoutParams(dp(context, 56), dp(context, 32),
                Gravity.CENTER));

        // Rozet hapın sağ üst köşesine bindirilir; başlangıçta gizli.
        TextView badge = badge(context);
        badge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 18), Gravity.TOP | Gravity.END);
        // The margin is 6 dp from the right edge, using rightMargin, not the relative end margin.
        badgeParams.rightMargin = dp(context, S2 - 2);
        pill.addView(badge, badgeParams);
        item.addView(pill, pillParams);

        TextView labelView = text(context, label, CAPTION, selected ? ACCENT_DEEP : INK_SOFT,
                selected);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(context, S1);
        item.addView(labelView, labelParams);

        // With no content and no mask, the ripple is unbounded and draws onto the nearest parent
        // background, not inside the item.
        item.setBackground(new RippleDrawable(ColorStateList.valueOf(HEADER_FILL), null, null));
        item.setClickable(true);
        item.setFocusable(true);
        item.setSelected(selected);
        item.setContentDescription(label);
        item.setOnClickListener(onClick);
        return new NavItem(item, badge);
    }

    /** Sayaç rozetini günceller — 99 üzerini keser, sıfırda gizler. */
    static void count(TextView badge, int value) {
        // A null badge is ignored, so callers need no null check.
        if (badge == null) {
            return;
        }
        // Values over 99 show as 99+; for example 150 gives 99+. Zero and negative values still
        // set their text but are hidden with GONE, so they take up no space.
        badge.setText(value > 99 ? "99+" : String.valueOf(value));
        badge.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
    }

    /** Buton türü. */
    enum Kind {
        /** Vurgu renkli ana eylem. */
        PRIMARY,
        /** Çizgili ikincil eylem. */
        SECONDARY,
        /** Zeminsiz, sakin eylem. */
        QUIET,
        /** Tehlike tonlu eylem. */
        DANGER
    }
}
