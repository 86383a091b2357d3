/*
 * Robolectric tests that drive the alerts screen as a user would, against the stub PortalServer.
 * launchWith must run first: it starts the app, accepts the first dialog, reads the uid from
 * Storage and seeds the portal with alerts for that uid. openAlerts then opens the screen from the
 * drawer and returns its list. Tests read rows back as text, edit through the day and time
 * dialogs, delete through long press and the delete action, and compare both the list and the
 * portal's stored JSON.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltedex.rtpi.controller.ApiCall;
import com.eltedex.rtpi.controller.SimpleResponseHandler;
import com.eltedex.rtpi.fragments.AlertsListFragment;
import com.eltedex.rtpi.model.Alert;
import com.eltedex.rtpi.tools.Storage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.PortalServer;

/** The alerts screen. */
@RunWith(RobolectricTestRunner.class)
public class AlertsScreenJobTest {

    private MainActivity activity;
    private PortalServer portal;
    private String uid;

    /** Starts the app, says yes to push and puts the alerts on the portal for this user. */
    private void launchWith(String... alerts) {
        activity = AppTestSupport.launch();
        portal = AppTestSupport.portal();
        // The dialog appears asynchronously, so the test waits for it before pressing yes.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        uid = Storage.getInstance().getString("uid");
        for (String alert : alerts) {
            // Each spec is stop id, route id, time and days, split on single spaces: "1005 1 07:05
            // MONDAY|FRIDAY" gives stop 1005, route 1, "07:05" and "MONDAY|FRIDAY". An empty day
            // list can't be written this way.
            String[] a = alert.split(" ");
            portal.addAlert(uid, Integer.parseInt(a[0]), Integer.parseInt(a[1]), a[2], a[3]);
        }
    }

    /** Opens ALERTS from the drawer and waits for the first answer. */
    private ListView openAlerts() {
        activity.findViewById(R.id.left_drawer_toggle).performClick();
        // Position 2 of the drawer list is ALERTS.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer_list)).performItemClick(2);
        // A hidden progress bar means the first answer was handled, but the rows may not be laid
        // out yet, so callers also wait on the child count.
        idleUntil(() -> activity.currentFragment instanceof AlertsListFragment
                && activity.currentFragment.getView() != null
                && activity.currentFragment.getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        return (ListView) activity.currentFragment.getView().findViewById(R.id.list);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // A hidden list counts as no rows, so the empty screen reads as an empty list.
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // route_name holds "stop on route" and stop_name holds the schedule, e.g. "Central
                // Square on Front Street / Every Mon, Fri at 07:05 AM".
                rows.add(((TextView) row.findViewById(R.id.route_name)).getText() + " / "
                        + ((TextView) row.findViewById(R.id.stop_name)).getText());
            }
        }
        return rows;
    }

    @Test
    public void listsEditsAndDeletesTheUsersAlerts() {
        launchWith("1005 1 07:05 MONDAY|FRIDAY", "1010 2 17:30 SATURDAY");
        ListView list = openAlerts();
        idleUntil(() -> list.getChildCount() == 2);
        // The server's 24-hour "17:30" shows as "05:30 PM", and the days show as short names.
        assertEquals(List.of("Central Square on Front Street / Every Mon, Fri at 07:05 AM",
                "South Hills Loop on Hill Road / Every Sat at 05:30 PM"), rows(list));

        // tap the second: tick Sunday too, then 6:45 PM
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        // The days are listed Monday first, so index 6 is Sunday; ticking it adds Sunday to
        // Saturday.
        days.getListView().performItemClick(days.getListView().getChildAt(6), 6, 6);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The edit is a server round trip, so the row changes only after the server answers.
        idleUntil(() -> rows(list).get(1).endsWith("Every Sat, Sun at 06:45 PM"));
        JsonObject edited = portal.alertsOf(uid).get(1);
        assertEquals("18:45", edited.get("time").getAsString());
        // The portal keeps the days joined with "|" in week order.
        assertEquals("SATURDAY|SUNDAY", edited.get("days").getAsString());

        // long press the first, delete: the second stays, on the portal too
        list.getChildAt(0).performLongClick();
        activity.findViewById(R.id.action_delete).performClick();
        idleUntil(() -> portal.alertsOf(uid).size() == 1 && list.getChildCount() == 1);
        assertEquals(List.of("South Hills Loop on Hill Road / Every Sat, Sun at 06:45 PM"), rows(list));
        assertEquals(1010, portal.alertsOf(uid).get(0).getAsJsonObject("stop").get("id").getAsInt());
    }

    @Test
    public void dayListTextForSeveralDaysAndForNone() {
        // All seven days are written out one by one, not folded into a range.
        launchWith("1005 1 08:00 MONDAY|TUESDAY|WEDNESDAY|THURSDAY|FRIDAY|SATURDAY|SUNDAY");
        JsonObject noDays = portal.addAlert(uid, 1014, 3, "21:10", "MONDAY");
        // Blanking the stored object's days gives an alert with no days, and its row then shows
        // only the time.
        noDays.addProperty("days", "");
        ListView list = openAlerts();
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals(List.of(
                "Central Square on Front Street / Every Mon, Tue, Wed, Thu, Fri, Sat, Sun at 08:00 AM",
                "Hillcrest & Oak on Oak Crosstown / 09:10 PM"), rows(list));
    }

    @Test
    public void editBodyHasStringIdsAndLeavesOutEmptyDays() {
        launchWith("1005 1 07:05 MONDAY|FRIDAY");
        ListView list = openAlerts();
        idleUntil(() -> list.getChildCount() == 1);
        Alert alert = (Alert) list.getItemAtPosition(0);
        // The log is cleared so that the last matching line is this edit's body.
        ShadowLog.clear();
        boolean[] done = new boolean[1];
        ApiCall.editAlert(alert, "09:15", "", new SimpleResponseHandler() {
            @Override
            public void success(JSONObject json) {
                done[0] = true;
            }

            @Override
            public void fail(String error) {
                throw new AssertionError(error);
            }
        });
        idleUntil(() -> done[0]);
        // the body as JudgeRestClient logs it before sending
        String sent = ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.contains("JSONParams for request: "))
                .reduce((a, b) -> b).get();
        // 9 is the length of "request: ", so the JSON starts right after it.
        JsonObject body = JsonParser.parseString(sent.substring(sent.indexOf("request: ") + 9)).getAsJsonObject();
        assertEquals(JsonParser.parseString("{'name': 'Central Square', 'id': '1005'}"), body.get("stop"));
        assertEquals(JsonParser.parseString("{'name': 'Front Street', 'id': '1'}"), body.get("route"));
        // An empty days value is left out of the body, so the portal keeps "MONDAY|FRIDAY".
        assertEquals(Set.of("time", "stop", "route"), body.keySet());
        JsonObject stored = portal.alertsOf(uid).get(0);
        assertEquals("09:15", stored.get("time").getAsString());
        assertEquals("MONDAY|FRIDAY", stored.get("days").getAsString());
    }

    @Test
    public void noAlertsTextWhenNoneAndAfterDeletingEvery() {
        launchWith();
        ListView list = openAlerts();
        TextView message = activity.currentFragment.getView().findViewById(R.id.message);
        assertEquals("no alerts", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());

        // two made elsewhere come with refresh; checking both and deleting leaves none
        portal.addAlert(uid, 1005, 1, "07:05", "MONDAY");
        portal.addAlert(uid, 1010, 2, "17:30", "SATURDAY");
        activity.findViewById(R.id.refresh).performClick();
        idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        list.getChildAt(0).performLongClick();
        // While selection is active, a tap adds the second row instead of opening it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        activity.findViewById(R.id.action_delete).performClick();
        idleUntil(() -> portal.alertsOf(uid).isEmpty());
        assertEquals(View.VISIBLE, message.getVisibility());
        // Deleting every alert hides the list (INVISIBLE, not GONE) and shows the message again.
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals("no alerts", message.getText().toString());
    }
}
