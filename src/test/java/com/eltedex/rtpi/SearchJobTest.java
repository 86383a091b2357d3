/*
 * Exercises the search dialog's routes, stops and address tabs by typing into its search field and
 * reading the rows of the current tab's list. openSearch waits for the landing map to have
 * markers, taps search, and waits for the dialog and its list. showTab and list let a test switch
 * tabs and always read the list currently shown, because each tab puts a different list into the
 * same frame. The last test slows the portal and places servers with delayMillis to check that
 * answers arriving after the query has changed or the dialog has closed are dropped, and it resets
 * the delays in finally blocks.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.fragments.SearchDialogFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.PlacesServer;
import stubs.PortalServer;

/** The search dialog's routes, stops and address tabs. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Test
    public void searchesRoutesStopsAndAddresses() {
        MainActivity activity = AppTestSupport.launch();
        View dialog = openSearch(activity);
        TextView field = dialog.findViewById(R.id.search_field);
        // The routes tab is selected when the dialog opens.
        assertTrue(dialog.findViewById(R.id.routes_button).isSelected());

        field.setText("hill");
        idleUntil(() -> !rows(dialog, R.id.name).isEmpty());
        // Only Hill Road matches 'hill' among the five routes.
        assertEquals(Arrays.asList("Hill Road"), rows(dialog, R.id.name));

        field.setText("");
        // Clearing the field empties the routes list.
        idleUntil(() -> rows(dialog, R.id.name).isEmpty());
        assertEquals(0, count(list(dialog)));

        showTab(dialog, R.id.stops_button);
        field.setText("central");
        idleUntil(() -> !rows(dialog, R.id.stop_name).isEmpty());
        // Two stops match 'central', in the order asserted.
        assertEquals(Arrays.asList("Central Square", "Central Square (Express bay)"), rows(dialog, R.id.stop_name));

        showTab(dialog, R.id.address_button);
        // Switching tabs clears the field, so the address tab starts from an empty query.
        assertEquals("", field.getText().toString());
        field.setText("oak");
        idleUntil(() -> !rows(dialog, android.R.id.text1).isEmpty());
        assertEquals(Arrays.asList("Westview Mall, Oak Street, Riverton", "12 Oak Street, Riverton"),
                rows(dialog, android.R.id.text1));

        ListView list = list(dialog);
        // Row 1 is the second address. Tapping it closes the dialog and moves the landing map's
        // camera to that place.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idleUntil(() -> activity.currentDialogFragment == null);
        LatLng camera = ((LandingMapFragment) activity.currentFragment).getCameraPosition();
        // Coordinates are compared within 1e-6 degrees.
        assertEquals(40.4482, camera.latitude, 1e-6);
        assertEquals(-79.999, camera.longitude, 1e-6);
        AppTestSupport.settle();
    }

    @Test
    public void addressWithoutMatchListsNothing() {
        View dialog = openSearch(AppTestSupport.launch());
        showTab(dialog, R.id.address_button);
        TextView field = dialog.findViewById(R.id.search_field);
        field.setText("oak");
        idleUntil(() -> count(list(dialog)) == 2);

        // The adapter is kept so the wait can tell when the 'oakz' answer has replaced it; a count
        // of 0 alone could also mean that no answer has come yet.
        ListAdapter before = list(dialog).getAdapter();
        field.setText("oakz");
        idleUntil(() -> list(dialog).getAdapter() != before);
        assertEquals(0, count(list(dialog)));
        AppTestSupport.settle();
    }

    @Test
    public void lateAnswersAreDropped() {
        PortalServer portal = AppTestSupport.portal();
        MainActivity activity = AppTestSupport.launch();
        View dialog = openSearch(activity);
        TextView field = dialog.findViewById(R.id.search_field);
        // Keeps the routes tab's ListView, so it can still be checked after showTab has swapped in
        // the stops list.
        ListView routes = list(dialog);
        // typed and cleared before the answer comes: the list stays empty
        field.setText("hill");
        field.setText("");
        AppTestSupport.settle();
        // After settling, no answer for 'hill' may have filled the routes list.
        assertEquals(0, count(routes));

        // Each portal answer now takes 500 ms, so the 'hill' answer is still pending when the tab
        // changes.
        portal.delayMillis = 500;
        try {
            field.setText("hill");
            showTab(dialog, R.id.stops_button);
            field.setText("central");
            // the portal is asked one request at a time: the routes answer comes first
            idleUntil(() -> count(list(dialog)) == 2);
        } finally {
            // The delay is reset even if the wait fails, so later steps get prompt answers.
            portal.delayMillis = 0;
        }
        assertEquals("the routes tab keeps no rows of its late answer", 0, count(routes));

        // search closed while a place lookup runs
        showTab(dialog, R.id.address_button);
        // With a 500 ms delay, the 'oak' place lookup is still running when close is tapped.
        PlacesServer places = PlacesServer.start();
        places.delayMillis = 500;
        try {
            field.setText("oak");
            dialog.findViewById(R.id.close).performClick();
            // Waits 1.5 s of wall time, three times the delay, so the late answer has had time to
            // arrive and be handled before the checks.
            long answered = System.currentTimeMillis() + 1500;
            idleUntil(() -> System.currentTimeMillis() > answered);
        } finally {
            places.delayMillis = 0;
        }
        // The late answer must neither reopen the dialog nor change the screen.
        assertTrue(activity.currentFragment instanceof LandingMapFragment);
        assertNull(activity.currentDialogFragment);
        AppTestSupport.settle();
    }

    /** Taps search_button once the map is set up and returns the dialog's view. */
    private static View openSearch(MainActivity activity) {
        // Waits for the landing map and its markers before tapping search.
        idleUntil(() -> AppTestSupport.landingMap(activity) != null
                && !AppTestSupport.landingMap(activity).getMarkers().isEmpty());
        activity.getActionBar().getCustomView().findViewById(R.id.search_button).performClick();
        idleUntil(() -> activity.currentDialogFragment instanceof SearchDialogFragment
                && activity.currentDialogFragment.isResumed());
        View dialog = activity.currentDialogFragment.getView();
        idleUntil(() -> list(dialog) != null);
        return dialog;
    }

    /**
     * Taps a tab and waits until the frame holds a different list, so the caller never reads the
     * previous tab's list.
     */
    private static void showTab(View dialog, int tabId) {
        ListView before = list(dialog);
        dialog.findViewById(tabId).performClick();
        idleUntil(() -> list(dialog) != before);
    }

    /** The list of the tab shown. */
    private static ListView list(View dialog) {
        View frame = dialog.findViewById(R.id.search_list_fragment_frame);
        View sticky = frame.findViewById(R.id.sticky_list);
        // A tab with a sticky-header list yields its wrapped ListView; otherwise the plain list
        // with id list is returned.
        return sticky != null ? ((StickyListHeadersListView) sticky).getWrappedList() : (ListView) frame.findViewById(R.id.list);
    }

    private static int count(ListView list) {
        // A list without an adapter counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The text of view textId in each row shown. */
    private static List<String> rows(View dialog, int textId) {
        ListView list = list(dialog);
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children are read, so rows scrolled out of view are not included.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }
}
