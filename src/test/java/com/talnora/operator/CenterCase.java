/*
 * Gives every Robolectric UI test a fresh Center built from seed data, listening on a free
 * loopback port, plus helpers that drive MainActivity through its views by visible label or input
 * hint. Setup installs DeviceKeyStore before the Center starts and before any activity is built.
 * Teardown takes the activity through pause, stop and destroy, then stops the Center. Every lookup
 * walks the whole view tree through views(). click and await pump the main looper, so UI callbacks
 * run on the test thread while the app's background requests reach the Center.
 */
package com.talnora.operator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.stubs.Center;
import com.talnora.stubs.DeviceKeyStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the center stand-in on a free loopback port and drives MainActivity as a person would. */
abstract class CenterCase {
    /**
     * Created anew for each test in startCenter; a test may stop it early, and stopCenter then
     * calls stop on it a second time.
     */
    Center center;
    /**
     * The port the Center actually bound; connect types it into the manual connection field.
     */
    int port;
    /**
     * Set only by launch(); it stays null in a test that never launches, or one that tears its own
     * activity down and clears it, and then stopCenter skips the lifecycle steps.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void startCenter() throws Exception {
        // Runs first in every test, ahead of the Center and of any activity construction.
        DeviceKeyStore.install();
        center = Center.fromSeed();
        // Port 0 lets the system pick any free port; start returns the one it bound.
        port = center.start("127.0.0.1", 0);
    }

    @After
    public void stopCenter() {
        // The activity is torn down before the Center is stopped on the next line.
        if (controller != null) controller.pause().stop().destroy();
        center.stop();
    }

    MainActivity launch() {
        // setup() takes the activity from creation to a resumed, visible state; the controller is
        // kept so stopCenter can tear it down.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Connects by the manual connection and logs in through the login screen. */
    MainActivity login(String username) throws Exception { return login(launch(), username); }

    /** Points the login screen's manual connection at the center stand-in. */
    void connect(View root) throws Exception {
        // input() matches hints exactly, so these lookups depend on the login form's exact
        // placeholder texts.
        input(root, "merkez-pc:57421").setText("127.0.0.1:" + port);
        input(root, "Bağlantı anahtarı").setText(center.networkKey());
        click(root, "Elle bağlan");
    }

    /**
     * Every seeded user signs in with the same fixed password; a refused login surfaces as await's
     * timeout failure, not as an exception here.
     */
    MainActivity login(MainActivity activity, String username) throws Exception {
        View root = activity.getWindow().getDecorView();
        connect(root);
        input(root, "Kullanıcı adı").setText(username);
        input(root, "Şifre").setText("deneme123");
        click(root, "Giriş yap");
        // state becomes non-null only once the first state after sign-in has loaded, so callers
        // can read activity.state and sections right away.
        await(() -> activity.state != null);
        return activity;
    }

    /** Runs the main looper until the condition holds, while background work talks to the center. */
    static void await(BooleanSupplier condition) throws Exception {
        // 1500 rounds of idle plus a 10 ms sleep allow roughly 15 seconds. The condition is
        // checked after each idle, so a result posted back to the main looper is handled before it
        // is read.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("Condition not reached in time");
    }

    /** Waits until a refresh that follows an action has brought a new state. */
    static void awaitRefresh(MainActivity activity, Runnable action) throws Exception {
        // The check below compares references, so any newly assigned state object counts, even one
        // with equal contents; an action that brings no new state ends in await's failure.
        JSONObject before = activity.state;
        action.run();
        await(() -> activity.state != before);
    }

    /**
     * Pre-order depth-first: the root comes first, then each child's subtree in child order. This
     * is the order in which find, click and input pick the first match.
     */
    static List<View> views(View root) {
        List<View> result = new ArrayList<>();
        result.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) result.addAll(views(((ViewGroup) root).getChildAt(i)));
        return result;
    }

    /** The first visible text view whose text, trimmed, equals the label. */
    static TextView find(View root, String label) {
        // isShown needs this view and all its ancestors visible. trim lets a label padded with
        // spaces still match. Callers assert on the null result.
        for (View view : views(root))
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().trim().equals(label))
                return (TextView) view;
        return null;
    }

    /** Clicks the labelled button, or else the nearest clickable holder of the labelled text. */
    static void click(View root, String label) {
        // The first pass prefers a clickable text view, so when a heading and a button carry the
        // same text, the button is chosen; the fallback takes any shown text with that label.
        TextView view = null;
        for (View candidate : views(root))
            if (view == null && candidate instanceof TextView && candidate.isShown() && candidate.isClickable()
                    && ((TextView) candidate).getText().toString().trim().equals(label)) view = (TextView) candidate;
        if (view == null) view = find(root, label);
        assertNotNull("No view labelled " + label, view);
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        // Idling runs whatever the click posted to the main looper, such as a dialog or a screen
        // rebuild, before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText input(View root, String hint) {
        // Hidden inputs count too, unlike in find. getHint is null for an input with no hint, and
        // String.valueOf turns that into the text null, so an empty hint argument only matches an
        // input whose hint was set to empty text.
        for (View view : views(root))
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        throw new AssertionError("No input with hint " + hint);
    }

    static String texts(View root) {
        StringBuilder result = new StringBuilder();
        // EditText is a TextView, so typed input text appears in this dump too, one line per shown
        // view in tree order.
        for (View view : views(root))
            if (view instanceof TextView && view.isShown()) result.append(((TextView) view).getText()).append('\n');
        return result.toString();
    }

    static View screen(MainActivity activity) { return activity.getWindow().getDecorView(); }

    static View dialog() {
        // This is the latest dialog even if it has already been dismissed; only a null result
        // fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("No dialog shown", dialog);
        return dialog.getWindow().getDecorView();
    }

    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // It answers false rather than failing, so it can be polled inside await while the sheet
        // is still on its way.
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    static JSONObject basket(MainActivity activity, String id) {
        JSONArray baskets = Api.a(activity.state, "baskets");
        // A linear scan of the current state's baskets by id, giving null when none matches.
        for (int i = 0; i < baskets.length(); i++) if (Api.s(baskets.optJSONObject(i), "id").equals(id)) return baskets.optJSONObject(i);
        return null;
    }
}
