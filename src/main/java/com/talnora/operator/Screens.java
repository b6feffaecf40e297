/*
 * Builds the operator app's list screens from the JSON state held by MainActivity: open deliveries
 * addressed to the current user, their purchase requests, the baskets they own with alternative
 * offers, and a returned-resources history. Each screen method appends a heading, summary tiles
 * and cards to the activity's content, and wires buttons to dialogs or sheets that send named
 * commands through activity.action. Shared helpers such as titleRow, join, pairIf, itemRow and
 * definitionView shape the rows that every screen reuses. The only state kept between renders is
 * the set of expanded delivery cards, so a refresh rebuilds every view without collapsing the
 * cards the user opened.
 */
package com.talnora.operator;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class Screens {
    /**
     * Ids of delivery baskets whose card body is expanded. Because it is static, the set outlives
     * each rebuild of the screen, and deliveries reads it to restore each card's visibility. Only
     * deliveryHeader's click handler changes it: an id is added when a card opens and removed only
     * when that card is collapsed again.
     */
    private static final HashSet<String> OPEN_DELIVERIES = new HashSet<>();

    private Screens() {
    }

    /**
     * Builds a title line with the title taking the remaining width and, when status is non-null
     * and non-empty, a pill after it. When the status is empty, the title spans the whole row.
     */
    static LinearLayout titleRow(MainActivity activity, String title, String status) {
        LinearLayout row = Ui.horizontal(activity);
        row.setGravity(Gravity.TOP);
        row.addView(Ui.text(activity, title, Ui.BODY, Ui.INK, true), Ui.weight());
        if (status != null && !status.isEmpty()) {
            LinearLayout.LayoutParams params = Ui.wrap();
            params.leftMargin = activity.dp(Ui.S2);
            params.topMargin = activity.dp(2);
            row.addView(Ui.pill(activity, status), params);
        }
        row.setPadding(0, 0, 0, activity.dp(Ui.S1));
        return row;
    }

    /**
     * Joins the non-blank values with " · " after trimming each one, and skips null or
     * whitespace-only entries. For example, join(" A ", null, "", "B") gives "A · B". If every
     * value is blank, the result is the empty string, which callers then test with isEmpty.
     */
    static String join(String... values) {
        StringBuilder result = new StringBuilder();
        for (String value : values)
            if (value != null && !value.trim().isEmpty())
                result.append(result.length() > 0 ? " · " : "").append(value.trim());
        return result.toString();
    }

    /**
     * Adds a label/value pair only when the value has visible text, so detail cards leave out
     * empty fields instead of showing blank rows.
     */
    static void pairIf(MainActivity activity, LinearLayout parent, String label, String value) {
        if (value != null && !value.trim().isEmpty()) parent.addView(Ui.pair(activity, label, value));
    }

    /**
     * Builds a thumbnail-plus-text row. An empty kind or id makes the row show a failed
     * ProfileThumb in place of a catalog thumbnail. In that case the row also stays inert: no tap
     * handler and no chevron are added, even when onTap is non-null. The thumbnail is a square of
     * thumbDp on each side, and the text column takes the rest of the width.
     */
    static LinearLayout itemRow(MainActivity activity, String kind, String id, String name,
                                        String detail, int thumbDp, Runnable onTap) {
        LinearLayout row = Ui.horizontal(activity);
        row.setPadding(0, activity.dp(Ui.S2), 0, activity.dp(Ui.S2));
        // kind and id must be non-null here, because isEmpty is called on them directly. Every
        // caller in this class passes values from definitionView or resourceView.
        if (kind.isEmpty() || id.isEmpty()) {
            ProfileThumb thumb = new ProfileThumb(activity);
            thumb.setFailed();
            row.addView(thumb, new LinearLayout.LayoutParams(activity.dp(thumbDp), activity.dp(thumbDp)));
        } else {
            row.addView(activity.catalog().thumb(activity, kind, id),
                    new LinearLayout.LayoutParams(activity.dp(thumbDp), activity.dp(thumbDp)));
        }
        LinearLayout text = Ui.vertical(activity);
        TextView label = Ui.strong(activity, name);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(label);
        // The detail line is optional; a null or empty detail leaves the row with only the name.
        if (detail != null && !detail.isEmpty()) text.addView(Ui.small(activity, detail));
        LinearLayout.LayoutParams textP = Ui.weight();
        textP.leftMargin = activity.dp(Ui.S3);
        row.addView(text, textP);
        // The tap target and chevron appear only when there is something to open, so that rows
        // which cannot open a viewer do not look clickable.
        if (onTap != null && !kind.isEmpty() && !id.isEmpty()) {
            row.setClickable(true);
            row.setBackground(Ui.pressable(activity));
            row.setOnClickListener(v -> onTap.run());
            LinearLayout.LayoutParams chev = new LinearLayout.LayoutParams(
                    activity.dp(20), activity.dp(20));
            chev.leftMargin = activity.dp(Ui.S2);
            row.addView(Ui.icon(activity, R.drawable.ic_chevron_right, Ui.INK_FAINT, 20), chev);
        }
        return row;
    }

    /**
     * Returns a two-element array {viewKind, id}. The kind is mapped through
     * CatalogScreen.viewKind, and the id is read from the nested object whose key equals that
     * mapped kind. When the mapped kind is empty, both entries are empty, and callers treat that
     * as "no viewer available".
     */
    static String[] definitionView(JSONObject definition) {
        String kind = CatalogScreen.viewKind(Api.s(definition, "kind"));
        return new String[]{kind, kind.isEmpty() ? "" : Api.s(Api.o(definition, kind), "id")};
    }

    /**
     * Returns the resource ids of a unit that have no key in its returnedResources object, keeping
     * the original order. For example, resources ["a","b","c"] with returnedResources {"b": ...}
     * give ["a","c"]. deliveryLine uses this to list only the resources still out.
     */
    private static JSONArray openResources(JSONObject unit) {
        JSONArray open = new JSONArray();
        JSONArray resources = Api.a(unit, "resources");
        JSONObject returned = Api.o(unit, "returnedResources");
        for (int i = 0; i < resources.length(); i++)
            if (!returned.has(resources.optString(i))) open.put(resources.optString(i));
        return open;
    }

    /**
     * Uses the default inbox icon. The three-argument form lets each screen pick its own icon.
     */
    static void emptyCard(MainActivity activity, String text) {
        emptyCard(activity, text, R.drawable.ic_inbox);
    }

    static void emptyCard(MainActivity activity, String text, int icon) {
        LinearLayout card = Ui.card(activity);
        card.addView(Ui.empty(activity, text, icon));
        activity.card(card);
    }

    /**
     * Appends a secondary button that calls activity.refresh(true). Every list screen ends with
     * this call, so the button always sits below the cards.
     */
    static void refreshButton(MainActivity activity) {
        activity.add(activity.content(), activity.button("Yenile", Ui.Kind.SECONDARY,
                R.drawable.ic_refresh, () -> activity.refresh(true)));
    }

    /**
     * Delivery screen. It takes the merged basket list from operatorBaskets and keeps only those
     * whose recipientId equals the current user's id. It counts every batch without a receivedAt
     * value as ready for pickup, then shows the summary before the cards. Each card has a header
     * that toggles a body; the body holds a status pill, one box per ready batch, a placement
     * button and one block per basket line.
     */
    static void deliveries(MainActivity activity) {
        LinearLayout content = activity.content();
        content.addView(Ui.heading(activity, "Teslimler", "Size atanan açık teslimler"));
        JSONArray baskets = operatorBaskets(activity);
        String me = Api.s(Api.o(activity.state, "me"), "id");
        List<JSONObject> mine = new ArrayList<>();
        int readyCount = 0;
        for (int i = 0; i < baskets.length(); i++) {
            JSONObject basket = baskets.optJSONObject(i);
            // operatorBaskets still includes open baskets meant for other recipients, so the
            // recipient check here is what limits the screen to the current user.
            if (basket == null || !me.equals(Api.s(basket, "recipientId"))) continue;
            mine.add(basket);
            JSONArray batches = Api.a(basket, "batches");
            // Counts across all of the user's baskets. For example, two baskets with batches
            // {ready, received} and {ready} give readyCount 2 and an open-delivery count of 2.
            for (int b = 0; b < batches.length(); b++)
                if (Api.s(batches.optJSONObject(b), "receivedAt").isEmpty()) readyCount++;
        }
        activity.summary(
                Ui.tile(activity, R.drawable.ic_delivery, mine.size(), "Açık teslim",
                        Ui.CHROME, Ui.HEADER_FILL, null),
                Ui.tile(activity, R.drawable.ic_check, readyCount, "Teslime hazır",
                        Ui.ACCENT_DEEP, Ui.ACCENT_TINT, null),
                activity.unreadTile());
        for (JSONObject basket : mine) {
            LinearLayout card = Ui.card(activity);
            LinearLayout body = Ui.vertical(activity);
            String id = Api.s(basket, "id");
            // Visibility is set before the header is built, because deliveryHeader's first render
            // reads it to draw the chevron and the open/closed description.
            body.setVisibility(OPEN_DELIVERIES.contains(id) ? View.VISIBLE : View.GONE);
            card.addView(deliveryHeader(activity, basket, body));
            card.addView(body);
            LinearLayout status = Ui.horizontal(activity);
            status.setPadding(0, activity.dp(Ui.S3), 0, 0);
            // A basket that MainActivity.closedBasket reports as closed shows the fixed label
            // "Atölyede" instead of its stored status; an empty status adds no pill.
            String value = MainActivity.closedBasket(basket) ? "Atölyede" : Api.s(basket, "status");
            if (!value.isEmpty()) status.addView(Ui.pill(activity, value), Ui.wrap());
            body.addView(status);
            JSONArray batches = Api.a(basket, "batches");
            JSONArray lines = Api.a(basket, "lines");
            for (int i = 0; i < batches.length(); i++) {
                JSONObject batch = batches.optJSONObject(i);
                // Batches that already have receivedAt are skipped, so only batches still waiting
                // to be picked up get a "Teslim aldım" box.
                if (!Api.s(batch, "receivedAt").isEmpty()) continue;
                String batchId = Api.s(batch, "id");
                LinearLayout ready = Ui.vertical(activity);
                ready.setBackground(Ui.inset(activity, Ui.ACCENT_TINT));
                ready.setPadding(activity.dp(Ui.S3), activity.dp(Ui.S3), activity.dp(Ui.S3), activity.dp(Ui.S1));
                TextView readyLine = Ui.text(activity, "", Ui.SMALL, Ui.ACCENT_DEEP, true);
                readyLine.setText(Ui.withIcon(activity, R.drawable.ic_check, "Teslime hazır"));
                ready.addView(readyLine);
                TextView readyTime = Ui.small(activity,
                        "Hazırlandı: " + Ui.date(Api.s(batch, "readyAt")));
                readyTime.setFontFeatureSettings(Ui.TABULAR);
                readyTime.setPadding(0, activity.dp(2), 0, activity.dp(Ui.S2));
                ready.addView(readyTime);
                // The button carries both the basket id and this batch's id, so
                // PlaceSheet.receiveAndPlace acts on exactly one batch. id and batchId are
                // effectively final locals, as the lambda needs.
                activity.add(ready, activity.button("Teslim aldım", Ui.Kind.PRIMARY,
                        R.drawable.ic_check,
                        () -> PlaceSheet.receiveAndPlace(activity, id, batchId)));
                LinearLayout.LayoutParams readyP = Ui.below(activity, Ui.S1);
                readyP.topMargin = activity.dp(Ui.S3);
                body.addView(ready, readyP);
            }
            // The bulk placement button appears only when PlaceSheet.received finds something
            // received in this basket, so there is something to place.
            if (!PlaceSheet.received(basket).isEmpty()) {
                LinearLayout.LayoutParams placeP = Ui.buttonParams(activity);
                placeP.topMargin = activity.dp(Ui.S3);
                body.addView(activity.button("Makine / T no bildir", Ui.Kind.PRIMARY,
                        R.drawable.ic_location, () -> PlaceSheet.placeAll(activity, basket)), placeP);
            }
            for (int i = 0; i < lines.length(); i++)
                deliveryLine(activity, body, basket, lines.optJSONObject(i));
            activity.card(card);
        }
        if (mine.isEmpty()) emptyCard(activity, "Size atanmış açık teslim yok.", R.drawable.ic_delivery);
        refreshButton(activity);
    }

    /**
     * Merges open baskets with some closed ones, removing duplicates by id through the seen set.
     * Every open basket is kept whoever its recipient is. Closed baskets follow under the
     * conditions below, and open baskets come first in the result. A basket in both lists
     * therefore appears once, at its open-list position.
     */
    static JSONArray operatorBaskets(MainActivity activity) {
        JSONArray result = new JSONArray();
        JSONArray open = activity.baskets(false);
        JSONArray closed = activity.baskets(true);
        HashSet<String> seen = new HashSet<>();
        String me = Api.s(Api.o(activity.state, "me"), "id");
        for (int i = 0; i < open.length(); i++) {
            JSONObject basket = open.optJSONObject(i);
            if (basket != null && seen.add(Api.s(basket, "id"))) result.put(basket);
        }
        // Closed, unarchived baskets addressed to this user stay listed while they still have received resources.
        for (int i = 0; i < closed.length(); i++) {
            JSONObject basket = closed.optJSONObject(i);
            if (basket == null || !Api.s(basket, "archivedAt").isEmpty()
                    || !me.equals(Api.s(basket, "recipientId"))
                    || PlaceSheet.received(basket).isEmpty()) continue;
            if (seen.add(Api.s(basket, "id"))) result.put(basket);
        }
        return result;
    }

    /**
     * Builds the clickable header that expands or collapses body. The header shows the machine, or
     * a faint placeholder when the machine is blank, then a job line that uses "—" when there is
     * no job, and the basket name when present. Clicking flips the body between VISIBLE and GONE,
     * records the change in OPEN_DELIVERIES, and calls render again.
     */
    private static LinearLayout deliveryHeader(MainActivity activity, JSONObject basket, LinearLayout body) {
        String id = Api.s(basket, "id");
        String machine = Api.s(basket, "machine").trim();
        String job = Api.s(basket, "job").trim();
        String note = Api.s(basket, "name").trim();
        LinearLayout row = Ui.horizontal(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams badgeP = new LinearLayout.LayoutParams(
                activity.dp(40), activity.dp(40));
        badgeP.rightMargin = activity.dp(Ui.S3);
        row.addView(Ui.iconBadge(activity, R.drawable.ic_delivery, Ui.ACCENT_DEEP,
                Ui.ACCENT_TINT, 40), badgeP);
        LinearLayout text = Ui.vertical(activity);
        TextView machineView = Ui.text(activity,
                machine.isEmpty() ? "Makine belirtilmemiş" : machine, Ui.BODY,
                machine.isEmpty() ? Ui.INK_FAINT : Ui.INK, true);
        machineView.setMaxLines(1);
        machineView.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(machineView);
        TextView jobView = Ui.text(activity, "İş emri " + (job.isEmpty() ? "—" : job),
                Ui.SMALL, Ui.INK_SOFT, true);
        jobView.setMaxLines(1);
        jobView.setEllipsize(TextUtils.TruncateAt.END);
        jobView.setPadding(0, activity.dp(2), 0, 0);
        text.addView(jobView);
        if (!note.isEmpty()) {
            TextView noteView = Ui.small(activity, note);
            noteView.setMaxLines(2);
            noteView.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(noteView);
        }
        row.addView(text, Ui.weight());
        TextView chevron = Ui.text(activity, "", Ui.TITLE, Ui.INK_SOFT, false);
        chevron.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams chevronP = new LinearLayout.LayoutParams(
                activity.dp(Ui.CONTROL), activity.dp(Ui.CONTROL));
        chevronP.leftMargin = activity.dp(Ui.S2);
        row.addView(chevron, chevronP);
        // render redraws the chevron and the accessibility text from body's current visibility. It
        // runs once at build time and again after each toggle. The job label is passed to join
        // with its prefix, so an empty job still gives "İş emri", because join trims the trailing
        // space.
        Runnable render = () -> {
            boolean open = body.getVisibility() == View.VISIBLE;
            Ui.chevron(chevron, open);
            row.setContentDescription(join(machine,
                    "İş emri " + job, note) + (open ? ", açık" : ", kapalı"));
        };
        row.setMinimumHeight(activity.dp(Ui.CONTROL));
        row.setClickable(true);
        row.setBackground(Ui.pressable(activity));
        row.setOnClickListener(v -> {
            // The new state is the opposite of the current visibility. It is worked out before
            // setVisibility so that the set update and render both see the same value.
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            if (open) OPEN_DELIVERIES.add(id);
            else OPEN_DELIVERIES.remove(id);
            render.run();
        });
        render.run();
        return row;
    }

    /**
     * Adds one basket line to a delivery body: a divider, the requested item row showing the
     * requested and missing counts, an optional 3D button, and then an inset block for each open
     * resource of each unit.
     */
    private static void deliveryLine(MainActivity activity, LinearLayout group, JSONObject basket, JSONObject line) {
        group.addView(Ui.divider(activity, Ui.S3));
        JSONObject definition = Api.o(line, "definition");
        String[] view = definitionView(definition);
        String name = Api.s(definition, "name");
        group.addView(itemRow(activity, view[0], view[1], name,
                join(Api.s(definition, "kind"), "İstenen " + Api.n(line, "quantity"),
                        "Eksik " + Api.n(line, "remaining")), 56,
                () -> activity.openViewer(view[0], view[1], name, Api.s(definition, "kind"))));
        // The line-level 3D button is added only when definitionView gave both a kind and an id.
        // Without them, openViewer would have nothing to load.
        if (!view[0].isEmpty() && !view[1].isEmpty())
            activity.add(group, activity.button("3B görünüm", Ui.Kind.SECONDARY, R.drawable.ic_cube,
                    () -> activity.openViewer(view[0], view[1], name, Api.s(definition, "kind"))));
        JSONArray units = Api.a(line, "units");
        for (int j = 0; j < units.length(); j++) {
            JSONObject unit = units.optJSONObject(j);
            JSONArray resources = openResources(unit);
            // Units whose resources have all been returned, and units with status "İptal", are
            // skipped entirely.
            if (resources.length() == 0 || Api.s(unit, "status").equals("İptal")) continue;
            // A unit without receivedAt has not been picked up yet. Its resources show "Teslim
            // bekliyor" and get only the 3D button, with no placement action.
            boolean pending = Api.s(unit, "receivedAt").isEmpty();
            for (int r = 0; r < resources.length(); r++) {
                String resourceId = resources.optString(r);
                String resourceName = activity.resourceLabel(new JSONArray().put(resourceId));
                String resourceKind = activity.catalog().resourceView(resourceId);
                String placement = pending ? "Teslim bekliyor"
                        : join(Api.s(unit, "machine"), Api.s(unit, "toolNumber"),
                        Api.b(unit, "installed") ? "Makinede" : "Makine dışında");
                LinearLayout resource = Ui.vertical(activity);
                resource.setBackground(Ui.inset(activity, Ui.SURFACE_ALT));
                resource.setPadding(activity.dp(Ui.S3), activity.dp(Ui.S1), activity.dp(Ui.S3), activity.dp(Ui.S1));
                resource.addView(itemRow(activity, resourceKind, resourceId, resourceName, placement, 48,
                        () -> activity.openViewer(resourceKind, resourceId, resourceName, placement)));
                Button view3d = activity.button("3B görünüm",
                        Ui.Kind.SECONDARY, R.drawable.ic_cube,
                        () -> activity.openViewer(resourceKind, resourceId, resourceName, placement));
                // The 3D button stays visible but is disabled when the catalog has no view kind
                // for the resource. itemRow also leaves the row untappable in that case.
                view3d.setEnabled(!resourceKind.isEmpty());
                if (!pending) {
                    resource.addView(Ui.buttonRow(activity,
                            activity.button("Konum bildir", Ui.Kind.SECONDARY, R.drawable.ic_location,
                                    () -> PlaceSheet.single(activity, basket, unit, resourceId)),
                            view3d));
                } else {
                    resource.addView(view3d, Ui.buttonParams(activity));
                }
                group.addView(resource, Ui.below(activity, Ui.S2));
            }
        }
    }

    /**
     * Appends one history card per returned resource that passes both the basket filter and
     * HistoryScreen.matches, then returns how many cards were added. It reads the raw "baskets"
     * array from state, not activity.baskets. Each returned-resource key of each unit becomes a
     * row array: {return value, basket, unit, returnedResources, resource id}.
     */
    static int returnedResources(MainActivity activity, Predicate<JSONObject> filter) {
        JSONArray baskets = Api.a(activity.state, "baskets");
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < baskets.length(); i++) {
            JSONObject basket = baskets.optJSONObject(i);
            if (basket == null || !filter.test(basket)) continue;
            JSONArray lines = Api.a(basket, "lines");
            for (int l = 0; l < lines.length(); l++) {
                JSONArray units = Api.a(lines.optJSONObject(l), "units");
                for (int u = 0; u < units.length(); u++) {
                    JSONObject unit = units.optJSONObject(u);
                    JSONObject returned = Api.o(unit, "returnedResources");
                    for (Iterator<String> ids = returned.keys(); ids.hasNext(); ) {
                        String id = ids.next();
                        // The search text joins serial, resource name, basket name, owner,
                        // recipient and return reason for this resource id, so one query can match
                        // any of them.
                        String haystack = join(Api.o(unit, "serials").optString(id),
                                Api.o(unit, "resourceNames").optString(id), Api.s(basket, "name"),
                                activity.person(Api.s(basket, "ownerId")),
                                activity.person(Api.s(basket, "recipientId")),
                                Api.o(unit, "returnReasons").optString(id));
                        if (HistoryScreen.matches(haystack))
                            rows.add(new Object[]{returned.optString(id), basket, unit, returned, id});
                    }
                }
            }
        }
        // Newest return first.
        Collections.sort(rows, (a, b) -> ((String) b[0]).compareTo((String) a[0]));
        for (Object[] row : rows)
            historyRow(activity, (JSONObject) row[1], (JSONObject) row[2], (JSONObject) row[3], (String) row[4]);
        return rows.size();
    }

    /**
     * Builds one returned-resource card. Its display name is the serial plus resource name,
     * falling back to the resource id when both are empty. The inner itemRow gets a null onTap, so
     * the card itself takes the tap. That tap opens a Sheet with dated details and, when the
     * resource has a view kind, a 3D viewer.
     */
    private static void historyRow(MainActivity activity, JSONObject basket, JSONObject unit,
                                           JSONObject returned, String id) {
        String name = join(Api.o(unit, "serials").optString(id), Api.o(unit, "resourceNames").optString(id));
        String kind = activity.catalog().resourceView(id);
        LinearLayout card = Ui.card(activity);
        card.setBackground(Ui.rowBackground(activity));
        card.addView(itemRow(activity, kind, id, name.isEmpty() ? id : name,
                join(Api.s(basket, "name"), Api.o(unit, "returnReasons").optString(id)), 48, null));
        TextView returnedDate = Ui.faint(activity, "Dönüş: " + Ui.date(returned.optString(id)));
        returnedDate.setFontFeatureSettings(Ui.TABULAR);
        card.addView(returnedDate);
        card.setClickable(true);
        card.setOnClickListener(v -> {
            // The detail sheet is built on each tap, so it always reflects the JSON objects
            // captured when the card was rendered.
            Sheet sheet = new Sheet(activity, name.isEmpty() ? id : name, Api.s(basket, "name"));
            LinearLayout detail = Ui.card(activity);
            detail.addView(Ui.caption(activity, "Ayrıntı"));
            pairIf(activity, detail, "Sepet", Api.s(basket, "name"));
            pairIf(activity, detail, "İstek", Ui.date(Api.s(basket, "createdAt")));
            pairIf(activity, detail, "Hazırlandı", Ui.date(Api.s(unit, "preparedAt")));
            pairIf(activity, detail, "Teslim alındı", Ui.date(Api.s(unit, "receivedAt")));
            pairIf(activity, detail, "Dönüş", Ui.date(returned.optString(id)));
            // pairIf leaves out every field that is empty for this resource, such as a missing
            // reason or return person.
            pairIf(activity, detail, "Dönüş nedeni", Api.o(unit, "returnReasons").optString(id));
            pairIf(activity, detail, "Teslim eden", Api.o(unit, "returnPeople").optString(id));
            String history = Api.o(unit, "closedHistories").optString(id);
            if (!history.isEmpty()) {
                TextView historyText = Ui.small(activity, history);
                historyText.setPadding(0, activity.dp(Ui.S2), 0, 0);
                detail.addView(historyText);
            }
            sheet.add(detail);
            if (!kind.isEmpty()) sheet.add(Sheet.viewer(activity, activity.geometry(), kind, id));
            sheet.show();
        });
        activity.content().addView(card, Ui.below(activity, Ui.S2));
    }

    /**
     * Purchase screen for both open and archive views. The first pass counts the user's requests
     * and the units still waiting for supply, for the summary, which appears only in the open
     * view. The second pass builds one card per purchase whose buyerId is the current user.
     */
    static void purchases(MainActivity activity, boolean archive) {
        LinearLayout content = activity.content();
        content.addView(Ui.heading(activity, archive ? "Tedarik geçmişi" : "Tedarikler",
                archive ? null : "Size atanan tedarik talepleri"));
        JSONArray purchases = activity.purchases(archive);
        String me = Api.s(Api.o(activity.state, "me"), "id");
        int requests = 0, pending = 0;
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.optJSONObject(i);
            if (purchase == null || !me.equals(Api.s(purchase, "buyerId"))) continue;
            requests++;
            // The units still to supply. For example, quantity 10 with 4 supplied gives 6.
            // Over-supplied purchases go negative and are excluded by the > 0 check.
            int remaining = Api.n(purchase, "quantity") - Api.n(purchase, "supplied");
            if (!archive && remaining > 0 && !Api.s(purchase, "status").equals("İptal edildi"))
                pending += remaining;
        }
        if (!archive) activity.summary(
                Ui.tile(activity, R.drawable.ic_cart, requests, "Açık talep",
                        Ui.CHROME, Ui.HEADER_FILL, null),
                Ui.tile(activity, R.drawable.ic_tool, pending, "Tedarik bekleyen adet",
                        Ui.ACCENT_DEEP, Ui.ACCENT_TINT, null), activity.unreadTile());
        int visible = 0;
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.optJSONObject(i);
            if (purchase == null || !me.equals(Api.s(purchase, "buyerId"))) continue;
            // remaining is recomputed per card with the same formula, so the button label and the
            // supply dialog's upper bound match the summary's numbers.
            int remaining = Api.n(purchase, "quantity") - Api.n(purchase, "supplied");
            visible++;
            JSONObject definition = Api.o(purchase, "definition");
            LinearLayout card = Ui.card(activity);
            card.addView(titleRow(activity, Api.s(definition, "name"), Api.s(purchase, "status")));
            String[] view = definitionView(definition);
            // The definition row appears only when a viewer can be opened. The kind, quantities,
            // dates and note follow as label/value pairs.
            if (!view[0].isEmpty() && !view[1].isEmpty())
                card.addView(itemRow(activity, view[0], view[1], Api.s(definition, "kind"),
                        "Görünüm için dokunun", 48,
                        () -> activity.openViewer(view[0], view[1],
                                Api.s(definition, "name"), Api.s(definition, "kind"))));
            pairIf(activity, card, "Tür", Api.s(definition, "kind"));
            card.addView(Ui.pair(activity, "İstenen", String.valueOf(Api.n(purchase, "quantity"))));
            card.addView(Ui.pair(activity, "Tedarik edilen", String.valueOf(Api.n(purchase, "supplied"))));
            card.addView(Ui.pair(activity, "Stoğa alınan", String.valueOf(Api.n(purchase, "stocked"))));
            pairIf(activity, card, "Talep", Ui.date(Api.s(purchase, "createdAt")));
            pairIf(activity, card, "Not", Api.s(purchase, "note"));
            LinearLayout.LayoutParams specP = Ui.buttonParams(activity);
            specP.topMargin = activity.dp(Ui.S3);
            card.addView(activity.button("Teknik bilgileri göster", Ui.Kind.SECONDARY, R.drawable.ic_info,
                    () -> HistoryScreen.definitionSheet(activity, definition, "Tedarik")), specP);
            // Same condition as the pending count above, so every purchase counted as waiting gets
            // a supply button, and no other purchase does.
            if (!archive && remaining > 0 && !Api.s(purchase, "status").equals("İptal edildi")) {
                Button supply = activity.button("Tedarik bildir (kalan " + remaining + ")",
                        Ui.Kind.PRIMARY, R.drawable.ic_check, () -> supply(activity, purchase, remaining));
                LinearLayout.LayoutParams supplyP = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(Ui.CONTROL));
                supplyP.topMargin = activity.dp(Ui.S3);
                card.addView(supply, supplyP);
            }
            activity.card(card);
        }
        if (visible == 0) emptyCard(activity,
                archive ? "Tamamlanan tedarik yok." : "Açık tedarik talebi yok.", R.drawable.ic_cart);
        refreshButton(activity);
    }

    /**
     * Opens a supply dialog whose quantity field is prefilled with remaining. On confirm, it sends
     * a "supplied" command with the purchase id, the parsed quantity and the trimmed note.
     */
    private static void supply(MainActivity activity, JSONObject purchase, int remaining) {
        LinearLayout form = activity.form();
        EditText quantity = activity.numberInput(String.valueOf(remaining));
        EditText note = Ui.input(activity, "", Api.s(purchase, "note"), false);
        form.addView(Ui.field(activity, "Tedarik edilen adet", quantity));
        form.addView(Ui.field(activity, "Tedarik notu", note));
        activity.dialog(Api.s(Api.o(purchase, "definition"), "name"), form)
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Tedarik edildi", (x, y) -> {
                    try {
                        // Unparsable input raises NumberFormatException, which is caught first and
                        // replaced with the range message. A parsed value outside 1..remaining
                        // throws that same message directly, and the general catch passes it to
                        // activity.error. With remaining 6, both "abc" and "7" show "Adet 1 ile 6
                        // arasında olmalı.".
                        int quantityValue = Integer.parseInt(quantity.getText().toString().trim());
                        if (quantityValue < 1 || quantityValue > remaining)
                            throw new Exception("Adet 1 ile " + remaining + " arasında olmalı.");
                        activity.action(activity.command("supplied")
                                .put("purchaseId", Api.s(purchase, "id"))
                                .put("quantity", quantityValue).put("text", note.getText().toString().trim()));
                    } catch (NumberFormatException e) {
                        activity.error(new Exception("Adet 1 ile " + remaining + " arasında olmalı."));
                    } catch (Exception e) {
                        activity.error(e);
                    }
                }).show();
    }

    /**
     * Basket screen for both open and archive views, limited to baskets whose ownerId is the
     * current user. In the open view it first shows the summary, a new-basket button, the two
     * draft-based request flows and a draft count line, then one card per owned basket.
     */
    static void baskets(MainActivity activity, boolean archive) {
        LinearLayout content = activity.content();
        content.addView(Ui.heading(activity, archive ? "Sepet geçmişi" : "Sepetler",
                archive ? null : "Açık sepetleriniz ve alternatif teklifler"));
        JSONArray baskets = activity.baskets(archive);
        String me = Api.s(Api.o(activity.state, "me"), "id");
        int visible = 0, drafts = 0;
        for (int i = 0; i < baskets.length(); i++) {
            JSONObject basket = baskets.optJSONObject(i);
            if (basket == null || !me.equals(Api.s(basket, "ownerId"))) continue;
            visible++;
            // Drafts are counted only in the open view; the count drives the line telling the user
            // how many draft baskets are still unsent.
            if (!archive && Api.s(basket, "status").equals("Taslak")) drafts++;
        }
        if (!archive) {
            activity.summary(
                    Ui.tile(activity, R.drawable.ic_basket, visible, "Açık sepet",
                            Ui.CHROME, Ui.HEADER_FILL, null),
                    Ui.tile(activity, R.drawable.ic_swap, activity.pendingOffers(),
                            "Onay bekleyen alternatif",
                            Ui.ACCENT_DEEP, Ui.ACCENT_TINT, null), activity.unreadTile());
            activity.add(content, activity.button("Yeni sepet", Ui.Kind.PRIMARY, R.drawable.ic_add,
                    () -> createBasket(activity)));
            content.addView(Ui.buttonRow(activity,
                    activity.button("İstenen özelliklerde talep", Ui.Kind.SECONDARY, R.drawable.ic_tool,
                            () -> CamRequests.pickDraft(activity, "", id -> SpecRequest.show(activity, id))),
                    activity.button("Montaj hazırla", Ui.Kind.SECONDARY, R.drawable.ic_cube,
                            () -> CamRequests.pickDraft(activity, "", id -> AssemblySheet.show(activity, id)))));
            if (drafts > 0) {
                TextView pending = Ui.faint(activity, drafts + " taslak sepet gönderilmeyi bekliyor.");
                pending.setPadding(0, 0, 0, activity.dp(Ui.S3));
                content.addView(pending);
            }
        }
        for (int i = 0; i < baskets.length(); i++) {
            JSONObject basket = baskets.optJSONObject(i);
            if (basket != null && me.equals(Api.s(basket, "ownerId"))) basketCard(activity, basket, archive);
        }
        if (visible == 0) emptyCard(activity,
                archive ? "Geçmiş sepet yok." : "Açık sepet yok.", R.drawable.ic_basket);
        refreshButton(activity);
    }

    /**
     * Builds one basket card with header, details, a block per line (item row, actions,
     * alternative offers) and basket-level actions. draft is true only outside the archive when
     * the status is "Taslak". Only drafts get line removal, adding from the catalog, the request
     * and assembly sheets, and submit.
     */
    private static void basketCard(MainActivity activity, JSONObject basket, boolean archive) {
        String id = Api.s(basket, "id"), status = Api.s(basket, "status");
        boolean draft = !archive && status.equals("Taslak");
        LinearLayout card = Ui.card(activity);
        card.addView(titleRow(activity, Api.s(basket, "name"), status));
        card.addView(Ui.pair(activity, "Alıcı", activity.person(Api.s(basket, "recipientId"))));
        pairIf(activity, card, "Makine", Api.s(basket, "machine"));
        pairIf(activity, card, "İş emri", Api.s(basket, "job"));
        pairIf(activity, card, "Not", Api.s(basket, "note"));
        pairIf(activity, card, "Oluşturuldu", Ui.date(Api.s(basket, "createdAt")));
        JSONArray lines = Api.a(basket, "lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            JSONObject item = Api.o(line, "definition");
            String[] view = definitionView(item);
            String itemName = Api.s(item, "name");
            card.addView(Ui.divider(activity, Ui.S3));
            card.addView(itemRow(activity, view[0], view[1], itemName,
                    join(Api.s(item, "kind"), Api.n(line, "quantity") + " adet",
                            "Eksik " + Api.n(line, "remaining")), 56,
                    () -> activity.openViewer(view[0], view[1], itemName, Api.s(item, "kind"))));
            List<View> actions = new ArrayList<>();
            if (!view[0].isEmpty() && !view[1].isEmpty())
                actions.add(activity.button("3B görünüm", Ui.Kind.SECONDARY, R.drawable.ic_cube,
                        () -> activity.openViewer(view[0], view[1], itemName, Api.s(item, "kind"))));
            if (draft) actions.add(activity.button("Kalemi çıkar", Ui.Kind.DANGER, R.drawable.ic_delete,
                    () -> activity.action(activity.command("removeLine")
                            .put("basketId", id).put("lineId", Api.s(line, "id")))));
            // The action row is added only when at least one button applies, so a non-draft line
            // that cannot be viewed gets no empty row.
            if (!actions.isEmpty()) card.addView(Ui.buttonRow(activity,
                    actions.toArray(new Button[0])));
            JSONArray offers = Api.a(line, "offers");
            for (int j = 0; j < offers.length(); j++)
                offerBox(activity, card, basket, line, offers.optJSONObject(j), archive);
        }
        if (draft) {
            card.addView(Ui.divider(activity, Ui.S3));
            activity.add(card, activity.button("Katalogdan kalem ekle", Ui.Kind.SECONDARY,
                    R.drawable.ic_catalog, () -> {
                        // The catalog filters and target basketId are set before render, so the
                        // next render opens the catalog with tools selected, no query, and items
                        // added to this basket.
                        activity.section = "Katalog";
                        CatalogScreen catalog = activity.catalog();
                        catalog.kind = "Takım";
                        catalog.query = "";
                        catalog.type = "";
                        catalog.diameter = "";
                        catalog.basketId = id;
                        activity.render();
                    }));
            card.addView(Ui.buttonRow(activity,
                    activity.button("İstenen özelliklerde talep", Ui.Kind.SECONDARY, R.drawable.ic_tool,
                            () -> SpecRequest.show(activity, id)),
                    activity.button("Montaj hazırla", Ui.Kind.SECONDARY, R.drawable.ic_cube,
                            () -> AssemblySheet.show(activity, id))));
            // Submitting is offered only when the draft has at least one line.
            if (lines.length() > 0) activity.add(card, activity.button("Sepeti gönder", Ui.Kind.PRIMARY,
                    R.drawable.ic_send, () -> activity.action(activity.command("submitBasket").put("basketId", id))));
        }
        // Cancellation is offered for every non-archived basket except one whose status is "Teslim
        // tamamlandı". It asks for confirmation before sending cancelBasket.
        if (!archive && !status.equals("Teslim tamamlandı")) {
            // A draft already got a divider before its catalog button, so the divider is added
            // only for non-drafts to avoid doubling it.
            if (!draft) card.addView(Ui.divider(activity, Ui.S3));
            activity.add(card, activity.button("Kalan ihtiyacı iptal et", Ui.Kind.DANGER, R.drawable.ic_close,
                    () -> new AlertDialog.Builder(activity)
                            .setTitle("Sepet iptal edilsin mi?").setMessage(Api.s(basket, "name"))
                            .setNegativeButton("Vazgeç", null).setPositiveButton("İptal et", (x, y) -> {
                                try {
                                    activity.action(activity.command("cancelBasket").put("basketId", id));
                                } catch (Exception e) {
                                    activity.error(e);
                                }
                            }).show()));
        }
        activity.card(card);
    }

    /**
     * Adds an inset box for one alternative offer on a line. It shows the offered item and
     * quantity and the name it replaces: the offer's replaces field when set, otherwise the line's
     * own definition name. An offer with status "Onay bekliyor" gets a warning tint and, outside
     * the archive, accept and reject buttons. In every other case the box gets a 3D button when
     * the alternative can be viewed.
     */
    private static void offerBox(MainActivity activity, LinearLayout parent, JSONObject basket,
                                         JSONObject line, JSONObject offer, boolean archive) {
        JSONObject original = Api.o(line, "definition");
        JSONObject alternative = Api.o(offer, "definition");
        String originalName = Api.s(offer, "replaces").isEmpty()
                ? Api.s(original, "name") : Api.s(offer, "replaces");
        boolean pending = Api.s(offer, "status").equals("Onay bekliyor");
        LinearLayout box = Ui.vertical(activity);
        box.setBackground(Ui.inset(activity, pending ? Ui.WARN_TINT : Ui.SURFACE_ALT));
        box.setPadding(activity.dp(Ui.S3), activity.dp(Ui.S3), activity.dp(Ui.S3), activity.dp(Ui.S1));
        LinearLayout header = Ui.horizontal(activity);
        TextView tag = Ui.caption(activity, "");
        tag.setText(Ui.withIcon(activity, R.drawable.ic_swap, "Alternatif"));
        header.addView(tag, Ui.weight());
        header.addView(Ui.pill(activity, Api.s(offer, "status")));
        box.addView(header);
        String[] view = definitionView(alternative);
        String name = Api.s(alternative, "name");
        box.addView(itemRow(activity, view[0], view[1], name, Api.n(offer, "quantity") + " adet", 48,
                () -> activity.openViewer(view[0], view[1], name, "Alternatif")));
        box.addView(Ui.text(activity, "Yerine: " + originalName, Ui.SMALL, Ui.INK, true));
        if (!Api.s(offer, "note").isEmpty()) box.addView(Ui.small(activity, Api.s(offer, "note")));
        List<Button> actions = new ArrayList<>();
        if (!archive && pending) {
            actions.add(activity.button("Kabul et", Ui.Kind.PRIMARY, R.drawable.ic_check,
                    () -> answerOffer(activity, basket, line, offer, true)));
            actions.add(activity.button("Reddet", Ui.Kind.DANGER, R.drawable.ic_close,
                    () -> answerOffer(activity, basket, line, offer, false)));
        } else if (!view[0].isEmpty() && !view[1].isEmpty()) {
            actions.add(activity.button("3B görünüm", Ui.Kind.SECONDARY, R.drawable.ic_cube,
                    () -> activity.openViewer(view[0], view[1], name, "Alternatif")));
        }
        if (!actions.isEmpty()) {
            LinearLayout row = Ui.buttonRow(activity, actions.toArray(new Button[0]));
            ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin = activity.dp(Ui.S2);
            box.addView(row);
        }
        LinearLayout.LayoutParams boxP = Ui.below(activity, Ui.S2);
        boxP.topMargin = activity.dp(Ui.S2);
        parent.addView(box, boxP);
    }

    /**
     * Collects every person whose roles include "Operatör" as a possible recipient. It stops with
     * an error when there is none, then shows a form for the name, recipient, machine, job and
     * note. A non-empty name is required. After the createBasket command returns the new basket,
     * its id becomes the catalog's target basket, a toast is shown and the state is refreshed.
     */
    private static void createBasket(MainActivity activity) {
        List<JSONObject> recipients = new ArrayList<>();
        JSONArray people = Api.a(activity.state, "people");
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            JSONArray roles = Api.a(person, "roles");
            for (int j = 0; j < roles.length(); j++)
                if (roles.optString(j).equals("Operatör")) {
                    recipients.add(person);
                    // break stops at the first matching role, so a person listed with the role
                    // twice is added only once.
                    break;
                }
        }
        if (recipients.isEmpty()) {
            activity.error(new Exception("Alıcı Operatör üye bulunamadı."));
            return;
        }
        LinearLayout form = activity.form();
        EditText title = Ui.input(activity, "", "", false);
        // One-element arrays hold values that lambdas change later (machine, selected index,
        // choice view), because captured locals must be effectively final.
        String[] machine = {""};
        TextView machineValue = activity.machineChoice("", true,
                value -> machine[0] = value);
        EditText job = Ui.input(activity, "", "", false);
        EditText note = Ui.input(activity, "", "", false);
        String[] names = new String[recipients.size()];
        for (int i = 0; i < names.length; i++) names[i] = Api.s(recipients.get(i), "fullName");
        int[] selected = {0};
        TextView[] selectedView = new TextView[1];
        // The recipients list is non-empty at this point, so names[0] exists and becomes the
        // default selection shown before the user picks.
        selectedView[0] = Ui.choice(activity, names[0], v -> new AlertDialog.Builder(activity)
                .setTitle("Alıcı").setSingleChoiceItems(names, selected[0], (dialog, which) -> {
                    selected[0] = which;
                    selectedView[0].setText(names[which] + "  ▾");
                    dialog.dismiss();
                }).show());
        form.addView(Ui.field(activity, "Sepet ya da parça adı", title));
        form.addView(Ui.field(activity, "Alıcı", selectedView[0]));
        form.addView(Ui.field(activity, "Makine", machineValue));
        form.addView(Ui.field(activity, "İş emri", job));
        form.addView(Ui.field(activity, "Not", note));
        activity.dialog("Yeni sepet", form).setNegativeButton("Vazgeç", null)
                .setPositiveButton("Oluştur", (x, y) -> {
            try {
                if (title.getText().toString().trim().isEmpty())
                    throw new Exception("Sepet adını yazın.");
                activity.action(activity.command("createBasket")
                        .put("label", title.getText().toString().trim())
                        .put("recipientId", Api.s(recipients.get(Math.max(0, selected[0])), "id"))
                        .put("machine", machine[0])
                        .put("job", job.getText().toString().trim())
                        .put("text", note.getText().toString().trim()), basket -> {
                    activity.catalog().basketId = Api.s(basket, "id");
                    Toast.makeText(activity, "Sepet oluşturuldu. Katalogdan kalem ekleyin.",
                            Toast.LENGTH_LONG).show();
                    activity.refresh(true);
                });
            } catch (Exception e) {
                activity.error(e);
            }
        }).show();
    }

    /**
     * Asks the user to confirm the accept or reject choice, naming the alternative and its
     * quantity. On confirm it sends answerOffer with the basket, line and offer ids and the
     * accepted flag. Any exception from building or sending the command goes to activity.error.
     */
    private static void answerOffer(MainActivity activity, JSONObject basket,
                                            JSONObject line, JSONObject offer, boolean accepted) {
        new AlertDialog.Builder(activity)
                .setTitle(accepted ? "Alternatifi kabul et" : "Alternatifi reddet")
                .setMessage(Api.s(Api.o(offer, "definition"), "name") + " – " +
                        Api.n(offer, "quantity") + " adet")
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton(accepted ? "Kabul et" : "Reddet", (x, y) -> {
                    try {
                        activity.action(activity.command("answerOffer")
                                .put("basketId", Api.s(basket, "id"))
                                .put("lineId", Api.s(line, "id"))
                                .put("offerId", Api.s(offer, "id")).put("accepted", accepted));
                    } catch (Exception e) {
                        activity.error(e);
                    }
                }).show();
    }
}
