/*
 * Robolectric tests that follow announcements from the stub portal into the local table and onto
 * the screen. Three places show the unread count: the drawer's ANNOUNCEMENTS counter, the
 * action-bar badge and the announcement notification's number. Reading an announcement lowers all
 * three, and deleting an unread one lowers the count too. A sync takes text and titles from the
 * portal, adds new ids and drops missing ones, while the local read and deleted flags survive. The
 * portal's list is restored before and after each test, so one test's edits don't reach the next.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltedex.rtpi.fragments.AnnouncementFragment;
import com.eltedex.rtpi.fragments.AnnouncementsListFragment;
import com.eltedex.rtpi.model.Announcement;
import com.eltedex.rtpi.tools.DaoUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PortalServer;

/** Announcements. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsJobTest {

    private final PortalServer portal = AppTestSupport.portal();
    private MainActivity activity;

    /** The portal's general announcements as its data has them (3), before and after each test. */
    @Before
    @After
    public void resetPortal() {
        // Deep copies keep edits to this list from changing portal.data, which the reset copies
        // from.
        portal.announcements.clear();
        for (JsonElement a : portal.data.getAsJsonArray("announcements")) {
            portal.announcements.add(a.getAsJsonObject().deepCopy());
        }
    }

    private ListView drawer() {
        return (ListView) activity.findViewById(R.id.left_drawer_list);
    }

    /** The ANNOUNCEMENTS row's counter, "" when hidden. */
    private String drawerCount() {
        // Drawer row 1 is ANNOUNCEMENTS.
        TextView counter = drawer().getChildAt(1).findViewById(R.id.counter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    private String badge() {
        TextView badge = activity.getActionBar().getCustomView().findViewById(R.id.badge_text);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // All announcements share one notification id, so a single notification carries the count;
        // it is null once cancelled.
        return shadowOf(manager).getNotification(NotificationHelper.ANNOUNCEMENT_NOTIFICATION_ID);
    }

    /** Opens a drawer row as a user would and waits for that screen. */
    private void openDrawerRow(int position, Class<?> screen) {
        activity.findViewById(R.id.left_drawer_toggle).performClick();
        shadowOf(drawer()).performItemClick(position);
        // Waiting for isResumed as well as the view means later clicks reach a fully started
        // screen.
        idleUntil(() -> screen.isInstance(activity.currentFragment) && activity.currentFragment.getView() != null
                && activity.currentFragment.isResumed());
    }

    private ListView list() {
        return activity.currentFragment.getView().findViewById(R.id.list);
    }

    /** Row captions, unread ones (bold) marked with a star. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            CharSequence caption = ((TextView) list().getChildAt(i).findViewById(R.id.caption)).getText();
            // Unread rows are drawn bold with a StyleSpan; a plain String caption counts as not
            // bold.
            boolean bold = caption instanceof Spanned
                    && ((Spanned) caption).getSpans(0, caption.length(), StyleSpan.class).length > 0;
            rows.add((bold ? "*" : "") + caption);
        }
        return rows;
    }

    private static JsonObject announcement(long id, String title, String text) {
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("linkTitle", title);
        a.addProperty("text", text);
        return a;
    }

    @Test
    public void countsListsReadsAndDeletesAnnouncements() {
        activity = AppTestSupport.launch();
        // All three announcements in the data start unread, so each count reads 3.
        idleUntil(() -> "3".equals(drawerCount()));
        assertEquals("3", badge());
        assertEquals(3, notification().number);

        openDrawerRow(1, AnnouncementsListFragment.class);
        idleUntil(() -> list().getChildCount() == 3);
        assertEquals(List.of("*Welcome to Riverton Transit", "*Holiday timetable", "*Front Street detour"), rows());

        // tap the second: its text, and every count says 2
        list().performItemClick(list().getChildAt(1), 1, 1);
        idleUntil(() -> activity.currentFragment instanceof AnnouncementFragment && activity.currentFragment.isResumed());
        assertEquals("On public holidays all routes run the Sunday timetable.",
                ((TextView) activity.currentFragment.getView().findViewById(R.id.text)).getText().toString());
        assertEquals("Details", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
        // Opening the announcement marks it read, and the counter drops to 2.
        idleUntil(() -> "2".equals(drawerCount()));
        assertEquals(2, notification().number);

        // back to the list: long press the third and delete it
        activity.findViewById(R.id.back).performClick();
        idleUntil(() -> activity.currentFragment instanceof AnnouncementsListFragment && activity.currentFragment.isResumed()
                && list().getChildCount() == 3);
        assertEquals("2", badge());
        // Only the one just read has lost its bold.
        assertEquals(List.of("*Welcome to Riverton Transit", "Holiday timetable", "*Front Street detour"), rows());
        list().getChildAt(2).performLongClick();
        activity.findViewById(R.id.action_delete).performClick();
        idleUntil(() -> list().getChildCount() == 2);
        // The deleted one was unread, so the badge falls to 1.
        assertEquals("1", badge());

        // a new fetch (the first one's title changed on the portal) leaves it out
        portal.announcements.set(0, announcement(1, "Welcome aboard", "Hello."));
        openDrawerRow(0, com.eltedex.rtpi.fragments.LandingMapFragment.class);
        openDrawerRow(1, AnnouncementsListFragment.class);
        idleUntil(() -> rows().contains("*Welcome aboard"));
        assertEquals(List.of("*Welcome aboard", "Holiday timetable"), rows());
    }

    @Test
    public void syncKeepsFlagsTakesTextAddsAndDrops() {
        activity = AppTestSupport.launch();
        idleUntil(() -> DaoUtil.getAnnouncements().size() == 3);
        List<Announcement> stored = DaoUtil.getAnnouncements();
        // Marks the first read and the second deleted locally, then writes both flags back.
        stored.get(0).setRead(true);
        stored.get(1).setDeleted(true);
        stored.forEach(DaoUtil::insertOrUpdate);

        // The portal now has ids 1 and 2 with new text and a new id 4, and it no longer has the
        // third.
        portal.announcements.clear();
        portal.announcements.add(announcement(1, "Welcome", "New text 1"));
        portal.announcements.add(announcement(2, "Holiday", "New text 2"));
        portal.announcements.add(announcement(4, "Bridge works", "Route 2 uses Elm St."));
        openDrawerRow(1, AnnouncementsListFragment.class);
        idleUntil(() -> rows().contains("*Bridge works"));
        // Welcome is read, so it is not bold; Holiday is deleted, so it is hidden; and the new one
        // is unread.
        assertEquals(List.of("Welcome", "*Bridge works"), rows());

        List<String> db = new ArrayList<>();
        for (Announcement a : DaoUtil.getAnnouncements()) {
            db.add(a.getId() + " " + a.getLinkTitle() + " " + a.getText() + " read=" + a.isRead() + " deleted=" + a.isDeleted());
        }
        // The flags stay, the text comes from the portal, and the announcement the portal dropped
        // is gone from the table.
        assertEquals(List.of("1 Welcome New text 1 read=true deleted=false",
                "2 Holiday New text 2 read=false deleted=true",
                "4 Bridge works Route 2 uses Elm St. read=false deleted=false"), db);
    }

    @Test
    public void noUnreadCancelsTheNotification() {
        // Leaves only the first announcement on the portal.
        portal.announcements.subList(1, 3).clear();
        activity = AppTestSupport.launch();
        idleUntil(() -> "1".equals(drawerCount()));
        assertEquals(1, notification().number);

        openDrawerRow(1, AnnouncementsListFragment.class);
        idleUntil(() -> list().getChildCount() == 1);
        list().performItemClick(list().getChildAt(0), 0, 0);
        // With no unread left, the counter hides and the notification is cancelled rather than
        // shown with 0.
        idleUntil(() -> "".equals(drawerCount()));
        assertNull(notification());
        activity.findViewById(R.id.back).performClick();
        idleUntil(() -> activity.currentFragment instanceof AnnouncementsListFragment && activity.currentFragment.isResumed());
        // The badge hides too.
        assertEquals("", badge());
    }
}
