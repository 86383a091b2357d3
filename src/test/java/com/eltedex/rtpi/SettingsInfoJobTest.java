/*
 * Checks the Settings & Info screen, which lists the settings groups from the portal configuration
 * and acts on a row by opening its link or composing a mail. openSettings opens the screen from
 * the drawer and waits for rows to be laid out, and rows turns each WrapperView into "header:
 * item" text. Two tests edit the configuration held by the portal before launch and undo the edit
 * in finally, so the change does not outlast the test.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.eltedex.rtpi.fragments.SettingsInfoFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** Settings and info. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoJobTest {

    @Test
    public void listsGroupsAndOpensLinksAndMail() {
        MainActivity activity = AppTestSupport.launch();
        ListView list = openSettings(activity);
        assertEquals("Settings & Info",
                ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
        // Four rows in two groups; only the first row of each group carries its header.
        assertEquals(Arrays.asList("About Riverton Transit: Riverton Transit website", "Customer service",
                "This app: Privacy policy", "Report a problem"), rows(list));

        // a browser for the link
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Registers an activity for the exact VIEW intent of the privacy link, so the package
        // manager resolves it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/privacy")), browser);
        // Row 2 is the privacy policy link.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // getNextStartedActivity removes the intent it returns, so each later call sees only the
        // intent from the next tap.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/privacy", view.getDataString());

        list.performItemClick(list.getChildAt(1), 1, 1);
        // Customer service's mail is wrapped as EXTRA_INTENT of the started intent. Its address,
        // subject and absent body are checked.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"service@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Customer service", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(mail.getStringExtra(Intent.EXTRA_TEXT));

        // Report a problem starts a chooser around a SEND intent.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"dev@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report a problem", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body begins with three blank lines, followed by app, device and version lines as the
        // Robolectric runtime reports them.
        assertEquals("\n\n\nApp: RTPI\nDevice: robolectric\nVersion: Android SDK: 35 (15)",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        AppTestSupport.settle();
    }

    @Test
    public void itemWithoutLinkOrMailDoesNothing() {
        // Appends an item with only a title to the second settings group.
        JsonArray items = AppTestSupport.portal().data.getAsJsonObject("configuration")
                .getAsJsonArray("settings").get(1).getAsJsonObject().getAsJsonArray("items");
        JsonObject plain = new JsonObject();
        plain.addProperty("title", "Version 1.0");
        items.add(plain);
        try {
            MainActivity activity = AppTestSupport.launch();
            ListView list = openSettings(activity);
            // It becomes the fifth row, after the four from the configuration.
            assertEquals("Version 1.0", rows(list).get(4));
            list.performItemClick(list.getChildAt(4), 4, 4);
            // No intent at all may be started for it.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // The item is removed even when an assertion fails.
            items.remove(plain);
        }
        AppTestSupport.settle();
    }

    @Test
    public void configurationWithoutSettingsListsNothing() {
        JsonObject configuration = AppTestSupport.portal().data.getAsJsonObject("configuration");
        // remove returns the settings array, so finally can put it back.
        JsonElement settings = configuration.remove("settings");
        try {
            MainActivity activity = AppTestSupport.launch();
            AppTestSupport.openDrawerRow(activity, "Settings & Info");
            idleUntil(() -> activity.currentFragment instanceof SettingsInfoFragment && activity.currentFragment.isResumed());
            // The wrapped list is read directly, since openSettings would wait for a first row
            // that never comes.
            assertEquals(0, ((StickyListHeadersListView) activity.currentFragment.getView().findViewById(R.id.sticky_list))
                    .getWrappedList().getCount());
        } finally {
            configuration.add("settings", settings);
        }
        AppTestSupport.settle();
    }

    private static ListView openSettings(MainActivity activity) {
        AppTestSupport.openDrawerRow(activity, "Settings & Info");
        idleUntil(() -> activity.currentFragment instanceof SettingsInfoFragment && activity.currentFragment.isResumed());
        ListView list = ((StickyListHeadersListView) activity.currentFragment.getView().findViewById(R.id.sticky_list))
                .getWrappedList();
        // Waits for laid-out rows, because rows reads only child views.
        idleUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** Each row shown: "header: item" where a group starts, else the item. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child of the wrapped list is a WrapperView holding the item view and, where a
            // group starts, its header.
            WrapperView row = (WrapperView) list.getChildAt(i);
            String item = ((TextView) row.getItem()).getText().toString();
            rows.add(row.hasHeader() ? ((TextView) row.getHeader()).getText() + ": " + item : item);
        }
        return rows;
    }
}
