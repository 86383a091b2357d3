/*
 * Tests push messaging end to end in Robolectric: the start-up dialog that allows or refuses push,
 * and a received message opened from its notification. receive delivers a message to the service
 * the manifest declares for the receive action and returns the notification it posts under
 * NotificationHelper.PUSH_NOTIFICATION_ID. open hands that notification's intent to the running
 * activity, which must then show a dialog with a "show me" button; pressing it leads to the
 * announcement, route screen or loading dialog each test checks. The @After step closes the app so
 * each test starts with a fresh launch.
 */
package com.eltedex.rtpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eltedex.rtpi.fragments.AnnouncementFragment;
import com.eltedex.rtpi.fragments.AnnouncementsListFragment;
import com.eltedex.rtpi.fragments.RouteFragment;
import com.eltedex.rtpi.tools.Storage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Push registration at start-up, and a push message opened from its notification. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @After
    public void leaveTheApp() {
        AppTestSupport.finish();
    }

    @Test
    public void allowedPushSendsTheIdAndAMessageOpensItsAnnouncement() {
        MainActivity activity = AppTestSupport.launch();
        // Allowing push makes the app store a non-empty gcm_id and send it to the portal as the
        // user's gcmToken.
        answerPushDialog(DialogInterface.BUTTON_POSITIVE);
        String uid = Storage.getInstance().getString("uid");
        String gcmId = Storage.getInstance().getString("gcm_id");
        assertFalse(gcmId.isEmpty());
        // The token reaches the portal asynchronously, so the test waits for the field before
        // comparing it.
        AppTestSupport.idleUntil(() -> AppTestSupport.portal().userOf(uid).has("gcmToken"));
        assertEquals(gcmId, AppTestSupport.portal().userOf(uid).get("gcmToken").getAsString());
        assertTrue(Storage.getInstance().getBoolean("allow_push"));

        // An announcement message with announcementId 2; its title and message become the
        // notification's title and text.
        Notification notification = receive("type", "announcement", "title", "Timetable",
                "message", "Holiday timetable today", "announcementId", "2");
        assertEquals("Timetable", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Holiday timetable today", notification.extras.getString(Notification.EXTRA_TEXT));

        AlertDialog showMe = open(activity, notification);
        assertEquals("Holiday timetable today", shadowOf(showMe).getMessage().toString());
        // "show me" loads announcement 2 from the portal and shows its text.
        showMe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> activity.currentFragment instanceof AnnouncementFragment);
        TextView text = activity.currentFragment.getView().findViewById(R.id.text);
        assertEquals("On public holidays all routes run the Sunday timetable.", text.getText().toString());
    }

    @Test
    public void anAlertMessageOpensTheRouteScreenAtItsStop() {
        MainActivity activity = AppTestSupport.launch();
        // An alert message carries routeId and stopId, and opening it should show the route screen
        // at that stop.
        Notification notification = receive("type", "alert", "title", "Hill Road",
                "message", "Your bus is due at Hill Rd & Cedar St", "routeId", "2", "stopId", "1013");

        open(activity, notification).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Also waits on the stop id, since the route fragment can be current before it has moved
        // to stop 1013.
        AppTestSupport.idleUntil(() -> activity.currentFragment instanceof RouteFragment
                && ((RouteFragment) activity.currentFragment).getStopId() == 1013);
        assertEquals(2, ((RouteFragment) activity.currentFragment).getRouteId());
    }

    @Test
    public void aMessageOpenedWhileTheAppIsClosedShowsTheAnnouncementsPastTheSplash() {
        // Called only for its effect on the stub portal, since this test builds the activity
        // itself instead of calling launch().
        AppTestSupport.portal();
        // an announcement withdrawn since its push: the list, not an announcement, is shown
        Notification notification = receive("type", "announcement", "title", "Timetable",
                "message", "Holiday timetable today", "announcementId", "99");
        // Building the activity from the notification's saved intent stands for a tap on the
        // notification while no activity runs; setup() runs it through create, start and resume.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        MainActivity activity = controller.get();

        // Announcement 99 is not on the portal, so the list must be shown, and the splash must be
        // gone over it.
        AppTestSupport.idleUntil(() -> activity.currentFragment instanceof AnnouncementsListFragment
                && !StartUpJobTest.splash(activity).isShown());
        // Stops the activity built here, which launch() did not start.
        controller.pause().stop();
    }

    @Test
    public void anAlertWhoseRouteIsGoneClosesTheLoadingDialog() {
        MainActivity activity = AppTestSupport.launch();
        // Route 99 is not on the portal, so loading the route fails.
        Notification notification = receive("type", "alert", "title", "Route 99",
                "message", "Your bus is due", "routeId", "99", "stopId", "1013");

        open(activity, notification).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog must still be the loading dialog and must no longer be showing, i.e.
        // the failed load closed it rather than leaving it up.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedPushSendsNoId() {
        AppTestSupport.launch();
        // Refusing push must still register the device but without any token.
        answerPushDialog(DialogInterface.BUTTON_NEGATIVE);
        String uid = Storage.getInstance().getString("uid");
        // deviceInfo arriving shows the user record was written, so the missing gcmToken that
        // follows is not just a late request.
        AppTestSupport.idleUntil(() -> AppTestSupport.portal().userOf(uid).has("deviceInfo"));
        assertFalse(AppTestSupport.portal().userOf(uid).has("gcmToken"));
        // Checked with contains first so that a stored false is told apart from a missing key read
        // as false.
        assertTrue(Storage.getInstance().contains("allow_push"));
        assertFalse(Storage.getInstance().getBoolean("allow_push"));
    }

    /**
     * Waits for the start-up push dialog, checks its title and presses the given button.
     */
    private static void answerPushDialog(int button) {
        AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Push notifications", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
    }

    /** Delivers a message, as GCM would, to the service the manifest names for its action. */
    private static Notification receive(String... data) {
        Context context = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        // Finds the service the manifest declares for this action in the app's package; null means
        // none is declared and the test fails here.
        ResolveInfo listener = context.getPackageManager().resolveService(message, 0);
        assertNotNull(listener);
        message.putExtra("from", "123456789012");
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        try {
            Class<? extends Service> service = Class.forName(listener.serviceInfo.name).asSubclass(Service.class);
            // create() then startCommand with flags 0 and start id 1 runs the service as the
            // system would for one delivered message.
            Robolectric.buildService(service, message).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service must have posted its notification under the push id for the lookup to find
        // it.
        Notification notification = shadowOf(manager).getNotification(NotificationHelper.PUSH_NOTIFICATION_ID);
        assertNotNull(notification);
        return notification;
    }

    /** Taps the notification: its intent reaches the running (singleTop) activity. */
    private static AlertDialog open(MainActivity activity, Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification must target MainActivity itself.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("show me", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }
}
