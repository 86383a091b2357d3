/*
 * Robolectric tests of the stops dialog, opened from the action bar of the launched app. One test
 * stores a favourite and checks that the dialog opens on favourites. It then checks the nearby
 * stops against the portal's own 500 m search, and that tapping a row closes the dialog and shows
 * that stop's arrivals panel. The other test starts with no favourites and checks how distances
 * are shown. The helper column reads row texts from the list adapter, so each assertion compares
 * plain string lists.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static com.eltedex.rtpi.AppTestSupport.landingMap;
import static com.eltedex.rtpi.AppTestSupport.stopMarker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.tools.LocationHelper;
import com.eltedex.rtpi.tools.ModelStorage;
import com.eltedex.rtpi.tools.Storage;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stops dialog lists the stops near the map's centre and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class StopsDialogJobTest {

    @Before
    public void freshProcess() {
        // The model storage is a shared instance that outlives a single test, so the favourites
        // field is nulled to keep one test's favourites from reaching the next.
        ModelStorage.getInstance().mFavoriteStops = null;
    }

    @Test
    public void nearbyAndFavouriteStopsListedAndATapSelectsOneOnTheMap() {
        // a favourite stored in an earlier run of the app
        LocationHelper.initialize();
        SubscribeController.initialize(ModelStorage.getInstance());
        Storage.getInstance().addFavoriteStop(new Stop(1026, 2125, 2125, "Airport Terminal", 1, 40.475, -79.92));
        // Nulling the field after storing the stop mimics a new process, so the dialog finds the
        // favourite as one kept from an earlier run.
        ModelStorage.getInstance().mFavoriteStops = null;
        MainActivity activity = openStopsDialog();
        View dialog = activity.currentDialogFragment.getView();

        // favourites come first when there are any; they show no distance
        assertTrue(dialog.findViewById(R.id.favourites_button).isSelected());
        assertEquals(List.of("Airport Terminal"), column(dialog, R.id.stop_name));
        // With favourites shown, the distance block is gone, so miles_count never counts as shown
        // here.
        assertEquals(View.GONE, dialog.findViewById(R.id.miles_layout).getVisibility());

        // nearby: the portal's stops within 500 m of the map's centre (home), nearest first
        List<String> nearby = new ArrayList<>();
        // The expected order is built from the same centre and 500 m radius that the dialog is
        // expected to use, so the test does not fix a list of names.
        for (JsonElement stop : AppTestSupport.portal().findStops(40.4410, -79.9945, 500)) {
            nearby.add(stop.getAsJsonObject().get("name").getAsString());
        }
        dialog.findViewById(R.id.nearby_button).performClick();
        // The list reloads after the click rather than during it, so the test waits until the
        // names match instead of asserting at once.
        idleUntil(() -> column(dialog, R.id.stop_name).equals(nearby));
        assertFalse(dialog.findViewById(R.id.favourites_button).isSelected());
        // The column helper counts only visible views, so equal sizes mean every nearby row shows
        // a distance.
        assertEquals(nearby.size(), column(dialog, R.id.miles_count).size());

        dialog.findViewById(R.id.favourites_button).performClick();
        idleUntil(() -> column(dialog, R.id.stop_name).equals(List.of("Airport Terminal")));
        ListView list = (ListView) dialog.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        View panel = activity.findViewById(R.id.data_placement);
        // Choosing a row closes the dialog and opens the stop's panel; the favourite button there
        // is selected because stop 1026 is stored as a favourite.
        idleUntil(() -> panel.isShown() && panel.findViewById(R.id.arrivals_pager).isShown());
        assertNull(activity.currentDialogFragment);
        assertEquals("Airport Terminal", ((TextView) panel.findViewById(R.id.stop_name)).getText().toString());
        assertTrue(Storage.getInstance().isStopFavorite(1026));
        assertTrue(panel.findViewById(R.id.favorite_button).isSelected());

        activity.onBackPressed();
        idleUntil(() -> !panel.isShown());
        AppTestSupport.settle();
    }

    @Test
    public void withoutFavouritesItOpensOnNearbyInFeetUnderATenthOfAMileElseMiles() {
        MainActivity activity = openStopsDialog();
        View dialog = activity.currentDialogFragment.getView();

        assertTrue(dialog.findViewById(R.id.nearby_button).isSelected());
        List<String> names = column(dialog, R.id.stop_name);
        List<String> distances = column(dialog, R.id.miles_count);
        List<String> units = column(dialog, R.id.miles_caption);
        // 119 m and 127 m from home, then 460 m
        assertEquals("Central Square (Express bay)", names.get(0));
        // Feet are used below a tenth of a mile, about 161 m: 119 m is 119 / 0.3048 = 390.4, shown
        // as 390 feet, and 127 m is 416.7, shown as 417.
        assertEquals("390 feet", distances.get(0) + " " + units.get(0));
        assertEquals("Central Square", names.get(1));
        assertEquals("417 feet", distances.get(1) + " " + units.get(1));
        assertEquals("Hill Rd & Pine St", names.get(4));
        // 460 m is past a tenth of a mile, so miles are used: 460 / 1609.34 = 0.286, shown as 0.3.
        assertEquals("0.3 miles", distances.get(4) + " " + units.get(4));

        dialog.findViewById(R.id.close).performClick();
        assertNull(activity.currentDialogFragment);
        AppTestSupport.settle();
    }

    /** Launches the app and taps stops_nav_button on the landing map, once the map is ready. */
    private static MainActivity openStopsDialog() {
        MainActivity activity = AppTestSupport.launch();
        // The marker for stop 1013 appearing on the landing map is taken as the sign that the map
        // is ready to take the tap.
        idleUntil(() -> stopMarker(landingMap(activity), 1013) != null);
        activity.getActionBar().getCustomView().findViewById(R.id.stops_nav_button).performClick();
        // Waits until the dialog has a view and at least one named row, so callers can read the
        // list at once.
        idleUntil(() -> activity.currentDialogFragment != null && activity.currentDialogFragment.getView() != null
                && !column(activity.currentDialogFragment.getView(), R.id.stop_name).isEmpty());
        return activity;
    }

    /** The texts of the view with this id in the rows of the dialog's list, where shown. */
    private static List<String> column(View dialog, int id) {
        List<String> texts = new ArrayList<>();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        // A missing list or adapter ends the loop at once and gives an empty list.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so rows scrolled off screen count too and
            // the texts do not depend on layout.
            View row = list.getAdapter().getView(i, null, list);
            View view = row.findViewById(id);
            // Climbs from the view towards the row while each step is visible; reaching the row
            // means the whole chain is shown, and a hidden or gone ancestor stops the climb so the
            // row is left out.
            while (view != row && view.getVisibility() == View.VISIBLE) {
                view = (View) view.getParent();
            }
            if (view == row) {
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
        }
        return texts;
    }
}
