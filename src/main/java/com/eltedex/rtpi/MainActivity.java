/*
 * Runs the app's main screen. On start it shows a splash overlay, registers the user if no id is
 * stored, and then fetches the server configuration. Only after that configuration arrives does
 * initActivity build the reusable fragments, and the splash title animation then opens the map or
 * the screen named by the launch intent. Fragments are swapped through showFragment, and each swap
 * re-wires the custom action bar in initActionBarViewId, where button clicks are routed to
 * onClick. Shared state lives in the base class's currentFragment and currentDialogFragment, plus
 * the badge, action-menu and loading-dialog fields here. Methods that touch the fragment fields
 * assume initActivity has already run.
 */
package com.eltedex.rtpi;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;
import com.eltedex.rtpi.controller.ApiCall;
import com.eltedex.rtpi.controller.JudgeRestClient;
import com.eltedex.rtpi.controller.SimpleResponseHandler;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.fragments.AlertsListFragment;
import com.eltedex.rtpi.fragments.AnnouncementFragment;
import com.eltedex.rtpi.fragments.AnnouncementsListFragment;
import com.eltedex.rtpi.fragments.BaseFragment;
import com.eltedex.rtpi.fragments.DataSelectable;
import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.fragments.PlanTripFragment;
import com.eltedex.rtpi.fragments.RouteFragment;
import com.eltedex.rtpi.fragments.RoutesDialogFragment;
import com.eltedex.rtpi.fragments.SearchDialogFragment;
import com.eltedex.rtpi.fragments.SettingsInfoFragment;
import com.eltedex.rtpi.fragments.StopsDialogFragment;
import com.eltedex.rtpi.fragments.WebFragment;
import com.eltedex.rtpi.gcm.GcmHelper;
import com.eltedex.rtpi.gcm.PostRegisterRunnable;
import com.eltedex.rtpi.model.Announcement;
import com.eltedex.rtpi.model.BusRoute;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.model.Vehicle;
import com.eltedex.rtpi.tools.FlurryHelper;
import com.eltedex.rtpi.tools.LocationHelper;
import com.eltedex.rtpi.tools.ModelStorage;
import com.eltedex.rtpi.tools.PatternRequester;
import com.eltedex.rtpi.tools.Storage;
import com.eltedex.rtpi.tools.Util;
import com.eltedex.rtpi.view.ImageElementView;

import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.multiple.MasterDeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.json.JSONObject;

/**
 * Single activity for the main flow. It receives drawer selections, action-bar clicks and the
 * permission results that the location fragments request.
 */
public class MainActivity
        extends BaseNavigationDrawerActivity
        implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * These four fragments are created once in initActivity and reused on every drawer or back
     * navigation, so their state survives switching between screens.
     */
    private AlertsListFragment _alertsListFragment;

    private LandingMapFragment _landingMapFragment;
    private AnnouncementsListFragment _announcementsListFragment;
    private PlanTripFragment _planTripFragment;

    /**
     * Guards so the crash and update managers are registered once per activity instance, even
     * though onResume runs many times.
     */
    private boolean _registeredUpdateManager;
    private boolean _registeredCrashManager;

    /**
     * Full-window splash overlay that is attached in showSplashScreen and made invisible by
     * hideSplash; hideSplash uses its visibility to act only once.
     */
    private View _splash;
    /**
     * Selection-mode bar, found only for the refresh and delete action-bar layouts and null for
     * every other layout. Its visibility decides what onBackPressed and tryShowActionMenu do.
     */
    private View _actionMenu;
    private ImageElementView _actionDoneButton;
    private ImageElementView _actionDeleteButton;
    /**
     * Non-null exactly while a loading dialog is on screen, which lets showLoadingDialog refuse to
     * stack a second dialog.
     */
    private ProgressDialog _loadingDialog;
    /**
     * Set only for the back-caption layouts that reach the common tail of initActionBarViewId; it
     * is null otherwise, and the tryShow/tryHide methods then report false.
     */
    private View _navigationProgressBarView;
    /**
     * The title view of the current action bar, which serves as the tap target that opens route
     * announcements; it is paired with the count badge below.
     */
    private View _routeAnnouncementBadgeTitleView;
    private TextView _routeAnnouncementBadgeView;
    private TextView _announcementCountBadgeView;
    private Logger mLogger = LoggerManager.getLogger(MainActivity.class);
    private NotificationHelper mNotificationHelper;
    /**
     * Last announcement count received, kept so that a badge view inflated later by an action-bar
     * swap can show it straight away.
     */
    private int mAnnouncementsCount = 0;

    /**
     * The lint suppression is needed because super.onCreate is not called directly;
     * super.onCreateFall is called instead.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Singletons are initialized here, before getConfiguration and the later code call
        // Configuration.getInstance, LocationHelper.getInstance and
        // SubscribeController.getInstance.
        Configuration.initialize(Storage.getInstance());
        JudgeRestClient.setDeviceInfo();
        LocationHelper.initialize();
        SubscribeController.initialize(ModelStorage.getInstance());
        super.onCreateFall(savedInstanceState);
        setContentView(R.layout.activity_base_layout);

        // Starts the asynchronous register/configuration chain; the splash is attached right after
        // so it covers the screen while that chain runs.
        getConfiguration(savedInstanceState);
        showSplashScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromInputMethod(getWindow().getDecorView().getWindowToken(), 0);

        LocationHelper.getInstance().disconnect();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        // Location updates reconnect on every resume, mirroring the disconnect in onPause.
        LocationHelper.getInstance().connect();

        if (!_registeredCrashManager) {
            CrashManager.register(this, getString(R.string.hockey_app_id));
            _registeredCrashManager = true;
        }

        if (!_registeredUpdateManager) {
            UpdateManager.register(this, getString(R.string.hockey_app_id));
            _registeredUpdateManager = true;
        }
    }

    @Override
    public void onBackPressed() {
        // While selection mode is showing, back acts as a tap on Done, which leaves selection mode
        // instead of leaving the screen.
        if (_actionMenu != null && _actionMenu.getVisibility() == View.VISIBLE) {
            _actionDoneButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {

        super.onNewIntent(intent);

        // Handles notification intents that arrive while the activity is already running: it asks
        // first, using the "title" extra as the message, rather than navigating at once.
        if (intent.getExtras() != null) {

            if (intent.getStringExtra("type") != null) {
                new AlertDialog.Builder(this)
                        .setMessage (intent.getStringExtra("title"))
                        .setPositiveButton(R.string.show_me, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p_DialogInterface, int p_I) {

                                // The type is read again when the button is tapped. Only
                                // "announcement" and "alert" act; any other type leaves the dialog
                                // with nothing to do. A missing announcementId falls back to 0.
                                switch (intent.getStringExtra("type")) {
                                    case "announcement": {
                                        showAnnouncements(intent.getIntExtra("announcementId", 0));
                                        return;
                                    }
                                    case "alert": {
                                        handleAlert(intent);
                                        return;
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.later, null)
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only PERM_LOCATION is handled. One granted permission is enough to connect location
        // updates.
        if (requestCode == BaseFragment.PERM_LOCATION) {

            for (int permission : grantResults) {
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    LocationHelper.getInstance().connect();
                    // Returns after the first granted entry so that connect is called at most once
                    // per result.
                    return;
                }
            }
        }
    }

    @Override
    protected void initActivity(Bundle savedInstanceState, Configuration configuration) {
        super.initActivity(savedInstanceState, configuration);

        _landingMapFragment = new LandingMapFragment();
        _alertsListFragment = new AlertsListFragment();
        _announcementsListFragment = new AnnouncementsListFragment();
        _planTripFragment = new PlanTripFragment();

        // Centers the map on the current location before the map is first shown.
        _landingMapFragment.lookAt(LocationHelper.getInstance().getLocation());

        // The drawer adapter is subscribed before the announcements update is forced, so it is
        // already registered when that update is issued.
        SubscribeController.getInstance()
                .subscribe(_leftDrawerAdapter)
                .forceUpdate(SubscribeType.ANNOUNCEMENTS);
    }

    @Override
    protected void initActionBarViewId(int viewId) {
        // Both layout-dependent views are cleared at the start so that views from the previous
        // action-bar layout are never used; only the cases below that find them set them again.
        _actionMenu = null;

        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        View customView = actionBar.getCustomView();
        customView.setBackgroundColor(Configuration.getInstance().getActionBarBgColor());
        actionBar.setBackgroundDrawable(
                new ColorDrawable(Configuration.getInstance().getActionBarBgColor()));

        _navigationProgressBarView = null;

        ImageElementView leftDrawerToggle = (ImageElementView) customView.findViewById(R.id.left_drawer_toggle);
        ImageElementView backButton = (ImageElementView) customView.findViewById(R.id.back);
        TextView title = (TextView) customView.findViewById(R.id.title);
        Util.setTypeface(this, Util.TF_ROBOTO, title);

        // Runs for every layout. Layouts without badge views return null here, which clears the
        // badge fields so the setters skip them.
        initAnnouncementCountBadge(customView.findViewById(R.id.badge_text));
        initRouteAnnouncementBadgeTitleView(customView.findViewById(R.id.second_badge_text), title);

        // The landing, selection, search and default cases return early. The three back-caption
        // cases break out to the shared tail below, which sets the title, the navigation progress
        // and the back button.
        switch (viewId) {
            case R.layout.action_bar_landing: {
                ImageElementView stopsNavButton =
                        (ImageElementView) customView.findViewById(R.id.stops_nav_button);
                ImageElementView routesNavButton =
                        (ImageElementView) customView.findViewById(R.id.routes_nav_button);
                ImageElementView searchButton = (ImageElementView) customView.findViewById(R.id.search_button);
                ImageElementView gpsButton = (ImageElementView) customView.findViewById(R.id.gps_button);

                Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
                        Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN,
                        leftDrawerToggle,
                        stopsNavButton,
                        routesNavButton,
                        searchButton,
                        gpsButton);

                setOnClickListener(leftDrawerToggle, stopsNavButton, routesNavButton, searchButton, gpsButton);

                return;
            }

            case R.layout.action_bar_caption_back: {
                break;
            }

            case R.layout.action_bar_caption_back_show:
            case R.layout.action_bar_caption_back_stops: {

                if (viewId == R.layout.action_bar_caption_back_show) {
                    TextView showButton = (TextView) customView.findViewById(R.id.show);
                    Util.setTypeface(this, Util.TF_ROBOTO, showButton);

                    setOnClickListener(showButton);
                } else {
                    ImageElementView routeStops = (ImageElementView) customView.findViewById(R.id.route_stops);
                    Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
                            Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN,
                            routeStops);

                    setOnClickListener(routeStops);
                }

                break;
            }

            case R.layout.action_bar_caption_menu_refresh: {
                ImageElementView refreshButton = (ImageElementView) customView.findViewById(R.id.refresh);
                Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
                        Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN,
                        refreshButton);

                // There is no break here, so the refresh layout also runs the selection-menu setup
                // of the next case and returns there, without a back button or navigation
                // progress.
                setOnClickListener(refreshButton);
            }

            case R.layout.action_bar_caption_menu_delete: {
                title.setText(currentFragment.getActionBarTitle());
                title.setTextColor(Configuration.getInstance().getActionBarTextColor());

                // Selection-mode views are kept in fields because tryShowActionMenu and the
                // done/delete clicks work on them after this method returns.
                _actionMenu = customView.findViewById(R.id.action_mode);
                _actionMenu.setBackgroundColor(Configuration.getInstance().getActionBarBgColor());

                _actionDoneButton = (ImageElementView) customView.findViewById(R.id.action_done);
                _actionDeleteButton = (ImageElementView) customView.findViewById(R.id.action_delete);
                customView.findViewById(R.id.action_done_divider)
                        .setBackgroundColor(Configuration.getInstance().getDividerColor());

                Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
                        Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN,
                        leftDrawerToggle,
                        _actionDoneButton,
                        _actionDeleteButton);

                // Done and Delete are not given listeners here; tryShowActionMenu attaches them
                // only while the menu is visible.
                setOnClickListener(leftDrawerToggle);
                return;
            }

            case R.layout.action_bar_search: {
                Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
                        Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN,
                        backButton);
                setOnClickListener(backButton);
                return;
            }

            default: {
                return;
            }
        }

        // The shared tail for the back-caption layouts; a null fragment is logged and the title is
        // left as inflated.
        if (currentFragment != null) {
            title.setText(currentFragment.getActionBarTitle());
        } else {
            mLogger.e("CURRENT FRAGMENT IS NULL!!!");
        }
        title.setTextColor(Configuration.getInstance().getActionBarTextColor());



        _navigationProgressBarView = customView.findViewById(R.id.navigation_progress);

        Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
                Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN,
                backButton);
        setOnClickListener(backButton);
    }

    @Override
    protected void leftDrawerItemClicked(int action) {
        // Actions follow the menu ids, RIDE to SETTINGS_AND_INFO; others are ignored. The info
        // screen is created anew each time, while the rest reuse the instances made in
        // initActivity.
        switch (action){
            case 0: //Map
                showMap();
                break;
            case 1: //Announcements
                showFragment(_announcementsListFragment, true, true);
                break;
            case 2: //Alerts
                showFragment(_alertsListFragment, true, true);
                break;
            case 3: //Plan Trip
                showFragment(_planTripFragment, true, true);
                break;
            case 4: //Info
                showFragment(new SettingsInfoFragment(), true, true);
                break;
        }
    }

    @Override
    protected void setAnnouncementCountBadge(int count) {
        // The count is stored before the view check, so a badge that appears later still shows it;
        // the notification is also sent when no badge view exists.
        mAnnouncementsCount = count;

        getNotificationHelper().sendAnnouncementNotification(count);

        if (_announcementCountBadgeView == null) {
            return;
        }

        // For example, a count of 3 shows "3". Zero or a negative count hides the badge with
        // INVISIBLE, so the badge keeps its layout space.
        if (count > 0) {
            _announcementCountBadgeView.setText(String.valueOf(count));
            _announcementCountBadgeView.setVisibility(View.VISIBLE);
        } else {
            _announcementCountBadgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the route badge and makes the title view a tap target. The list must be an
     * ArrayList, because it is cast when more than one announcement is opened.
     */
    public void setRouteAnnouncementData(final List<Announcement> data) {
        final int routeAnnouncementCount = data.size();

        if (_routeAnnouncementBadgeView != null) {
            if (routeAnnouncementCount > 0) {
                _routeAnnouncementBadgeView.setVisibility(View.VISIBLE);
                _routeAnnouncementBadgeView.setText(String.valueOf(routeAnnouncementCount));

                _routeAnnouncementBadgeTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p_View) {

                        // With exactly one announcement, the tap logs it as read and opens it
                        // directly; with two or more, it opens a list of just these announcements.
                        if (routeAnnouncementCount == 1) {
                            FlurryHelper.routeAnnouncementRead(data.get(0).getId());
                            showAnnouncement(data.get(0));
                        } else {
                            showFragment(AnnouncementsListFragment.newInstance((ArrayList<Announcement>) data), true, true);
                        }
                    }
                });
            } else {
                // An empty list removes the tap handler as well as hiding the badge, so the title
                // no longer navigates anywhere.
                _routeAnnouncementBadgeTitleView.setOnClickListener(null);
                _routeAnnouncementBadgeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View source) {
        // Dispatches every action-bar button that initActionBarViewId wired to this listener,
        // using the view id.
        switch (source.getId()) {
            case R.id.left_drawer_toggle: {
                toggleDrawer(Gravity.LEFT);
                return;
            }
            case R.id.refresh: {
                source.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotation));
                SubscribeController.getInstance().forceUpdate(SubscribeType.ALERTS);
                return;
            }
            case R.id.back: {
                // Returns to the fragment that the current one recorded as its back target, then
                // clears that link on the fragment being left. With no back target, back goes to
                // the map.
                if (currentFragment != null && currentFragment.hasBackFragment()) {
                    BaseFragment backFragment = currentFragment;
                    showFragment(currentFragment.getBackFragment(), false, false);
                    backFragment.setBackFragment(null);
                } else {
                    showMap();
                }
                return;
            }
            // There is no break, so Delete removes the selection and then falls into the Done
            // path, which also ends selection mode.
            case R.id.action_delete: {
                if (currentFragment instanceof DataSelectable) {
                    ((DataSelectable) currentFragment).deleteSelection();
                }
            }
            case R.id.action_done: {
                if (currentFragment instanceof DataSelectable) {
                    ((DataSelectable) currentFragment).doneSelection();
                }

                // Leaving selection mode re-enables the drawers that tryShowActionMenu disabled,
                // and detaches the Done/Delete listeners until the menu is shown again.
                enableDrawers();

                _actionMenu.setVisibility(View.INVISIBLE);
                _actionMenu.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                _actionDoneButton.setOnClickListener(null);
                _actionDeleteButton.setOnClickListener(null);
                return;
            }

            case R.id.search_button: {
                showDialog(new SearchDialogFragment());
                return;
            }
            case R.id.routes_nav_button: {
                // The routes dialog receives the map's current pattern selection, and the stops
                // dialog receives the current camera position.
                showDialog(RoutesDialogFragment.newInstance(_landingMapFragment.getSelectedPatterns()));
                return;
            }
            case R.id.stops_nav_button: {
                showDialog(StopsDialogFragment.newInstance(_landingMapFragment.getCameraPosition()));
                return;
            }
            case R.id.gps_button: {
                Location location = LocationHelper.getInstance().getLocation();
                // With no known location the button does nothing.
                if (location != null) {
                    _landingMapFragment.lookAt(location);
                }
                return;
            }

            case R.id.route_stops: {
                // The route-stops dialog is opened for the current route and stop, and only when a
                // route screen is showing.
                if (currentFragment instanceof RouteFragment) {
                    RouteFragment routeFragment = (RouteFragment) currentFragment;
                    showDialog(StopsDialogFragment.newInstance(
                            routeFragment.getRouteId(), routeFragment.getStopId()));
                }

                return;
            }
        }
    }

    /**
     * Asks the user about push alerts. Either answer stores CAN_PUSH_ALERTS, which stops
     * askToPushAlerts from asking again. Yes sends the stored GCM id to the server, No sends a
     * null id. The optional listeners run after that work.
     */
    public void showPushDialog(@Nullable final DialogInterface.OnClickListener p_OnClickListener, @Nullable final DialogInterface.OnClickListener p_NoClickListener) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.allow_push)
                .setMessage(R.string.allow_push_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApiCall.sendGcmId(Storage.getInstance().getString(Storage.GCM_ID), null);
                        Storage.getInstance().putBoolean(Storage.CAN_PUSH_ALERTS, true);
                        if (p_OnClickListener != null) {
                            p_OnClickListener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApiCall.sendGcmId(null, null);
                        Storage.getInstance().putBoolean(Storage.CAN_PUSH_ALERTS, false);
                        if (p_NoClickListener != null) {
                            p_NoClickListener.onClick(dialog, which);
                        }
                    }
                })
                .show();
    }

    public void showMap() {
        showFragment(_landingMapFragment, true, true);
    }

    public void showMap(LatLng latLng) {
        // The provider name is empty because the Location only carries the coordinates that lookAt
        // needs.
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        _landingMapFragment.lookAt(location);

        showMap();
    }

    public void showMapWithStop(Stop stop) {
        // The stop is selected on the map fragment before it is shown, so the map opens with that
        // stop already selected.
        _landingMapFragment.selectStop(stop);
        showMap();
    }

    private void showAnnouncements(int id) {
        showFragment(AnnouncementsListFragment.newInstance(id), true, true);
    }

    public void showAnnouncement(Announcement announcement) {
        showFragment(AnnouncementFragment.newInstance(announcement), true, true);
    }

    public void showWeb(String url, String title) {
        // Phone links open the dialer with the number filled in, rather than loading in the web
        // view; all other URLs open in a WebFragment.
        if (url.startsWith("tel:")) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        } else {
            showFragment(WebFragment.newInstance(url, title), true, true);
        }
    }

    public void showRoute(Stop stop, Pattern pattern, int vehicleId, List<BusRoute> routeList,
                          List<Vehicle> vehicles, List<Stop> stopsList) {

        // Only the first route in the list is used for analytics and for the route screen, so the
        // list must not be empty. The vehicle and stop lists must be ArrayLists, because they are
        // cast below.
        BusRoute route = routeList.get(0);

        if (stop != null) {
            FlurryHelper.routeSelectedForStop(stop.id, stop.name, route.id, route.name);
        } else {
            FlurryHelper.routeSelected(route.id, route.name);
        }

        showFragment(RouteFragment.newInstance(
                stop, pattern, vehicleId, route, (ArrayList<Vehicle>) vehicles, (ArrayList<Stop>) stopsList),
                true, true);
    }

    /**
     * Applies the visibility both to the activity's action bar and to the open dialog fragment's
     * own action bar, so the two stay in step. Ids that are not present are ignored.
     */
    public void setActionBarViewVisibility(int viewId, int visibility) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View customView = actionBar.getCustomView();
            if (customView != null) {
                View view = customView.findViewById(viewId);

                if (view != null) {
                    view.setVisibility(visibility);
                }
            }
        }

        if (currentDialogFragment != null) {
            currentDialogFragment.setActionBarViewVisibility(viewId, visibility);
        }
    }

    public boolean tryShowActionMenu() {
        // Shows the selection bar only when the current layout has one and it is hidden. It
        // returns false otherwise, so the caller can tell whether selection mode started.
        if (_actionMenu != null && _actionMenu.getVisibility() == View.INVISIBLE) {
            _actionMenu.setVisibility(View.VISIBLE);
            _actionMenu.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            // The drawers stay locked while selecting; the Done path of onClick unlocks them.
            disableDrawers();

            setOnClickListener(_actionDoneButton, _actionDeleteButton);

            return true;
        }

        return false;

    }

    public void sendToMap(ArrayList<BusRoute> patterns, List<Vehicle> vehicles, List<Stop> stops) {
        for (BusRoute busRoute : patterns) {
            FlurryHelper.routeShown(busRoute.id, busRoute.name);
        }

        // The map data is replaced before the loading dialog closes, and the map is shown only if
        // it is not already the current fragment.
        _landingMapFragment.setData(patterns, vehicles, stops);

        hideLoadingDialog();
        if (currentFragment != _landingMapFragment) {
            showMap();
        }
    }

    public void resetMap() {
        _landingMapFragment.reset();
    }

    public void selectBusOnMap(final int monitoredVehicleJourneyId, final int routeIndex ) {
        if (currentFragment instanceof RouteFragment) {
            ((RouteFragment)currentFragment).selectBus(monitoredVehicleJourneyId, routeIndex);
        }
    }

    /**
     * If a route screen is current, this closes the open dialog and selects the stop there.
     * Otherwise it returns to a route screen only when that is the current fragment's back target;
     * in any other case nothing happens. currentFragment must not be null here.
     */
    public void showRouteWithStop(Stop stop) {
        if (currentFragment instanceof RouteFragment) {
            dismissDialog();
            ((RouteFragment)currentFragment).selectStop(stop);
        }  else {
            BaseFragment backFragment = currentFragment.getBackFragment();
            if (backFragment instanceof RouteFragment) {
                showFragment(backFragment, false, false);
                ((RouteFragment)backFragment).selectStop(stop);
            }
        }
    }

    public void showLoadingDialog() {
        // Only one loading dialog at a time; a repeat call while one is showing does nothing.
        if (_loadingDialog != null) {
            return;
        }

        // Keyboards are hidden, including the search dialog's own, before the dialog takes over
        // the screen.
        if (currentDialogFragment != null) {
            currentDialogFragment.hideKeyboard();

            if (currentDialogFragment instanceof SearchDialogFragment) {
                ((SearchDialogFragment)currentDialogFragment).intermediateHideKeyboard();
            }
        }

        hideKeyboard();

        _loadingDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so only hideLoadingDialog removes it.
        _loadingDialog.setCancelable(false);
        _loadingDialog.setMessage(getString(R.string.please_wait));
        _loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (_loadingDialog != null) {
            _loadingDialog.dismiss();
            _loadingDialog = null;
        }
    }

    public void dismissDialog() {
        // Clearing the field keeps later calls from dismissing a dialog that is already gone.
        if (currentDialogFragment != null) {
            currentDialogFragment.dismiss();
            currentDialogFragment = null;
        }
    }

    public boolean tryShowNavigationProgress() {
        if (_navigationProgressBarView != null) {
            _navigationProgressBarView.setVisibility(View.VISIBLE);
            return true;
        }

        return false;
    }

    public boolean tryHideNavigationProgress() {
        if (_navigationProgressBarView != null) {
            _navigationProgressBarView.setVisibility(View.INVISIBLE);
            return true;
        }

        return false;
    }

    public void hideSplash() {
        // Returns if the splash is already hidden, so the fade and the drawer resize happen only
        // once.
        if (_splash.getVisibility() != View.VISIBLE) {
            return;
        }

        _splash.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_fade_out));
        _splash.setVisibility(View.INVISIBLE);
        showActionBar();

        // Adjust the left drawer
        int width = findViewById(android.R.id.content).getWidth();
        DrawerLayout.LayoutParams layoutParams =
                new DrawerLayout.LayoutParams(width*4/5, DrawerLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.LEFT;
        findViewById(R.id.left_drawer).setLayoutParams(layoutParams);
    }

    private void getConfiguration(final Bundle savedInstanceState) {
        // Wrapped in a Runnable so the same steps can run either at once, when a user id is
        // stored, or after registration succeeds.
        final Runnable getConfiguration = new Runnable() {
            @Override
            public void run() {
                // The REST client gets the user id before the configuration request is sent.
                JudgeRestClient.setUid(Storage.getInstance().getString(Storage.USER_ID));

                ApiCall.getConfiguration(new SimpleResponseHandler() {
                    @Override
                    public void success(JSONObject json) {
                        Configuration configuration = Configuration.getInstance();
                        // The configuration is stored first, because setDefaultCoordinates,
                        // initActivity and the action-bar code all read it through
                        // Configuration.getInstance.
                        configuration.store(json);

                        LocationHelper.getInstance().setDefaultCoordinates(
                                configuration.getHomeLatitude(), configuration.getHomeLongitude());

                        initActivity(savedInstanceState, configuration);

                        showActionBar();
                        startTitleAnimation();
                    }

                    @Override
                    public void fail(String errorText) {
                        // On failure only a toast is shown; initActivity never runs and the splash
                        // stays up.
                        Toast.makeText(MainActivity.this, "Error happened", Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        final Storage storage = Storage.getInstance();
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // The screen height is saved on every start, before either network path begins.
        storage.putInt(Storage.SCREEN_HEIGHT, displayMetrics.heightPixels);

        if (storage.contains(Storage.USER_ID)) {
            getConfiguration.run();
        } else {
            ApiCall.register(new SimpleResponseHandler() {
                @Override
                public void success(JSONObject json) {
                    // optString gives an empty string if the response has no id, and that value is
                    // stored as the user id anyway.
                    String uid = json.optString("id");
                    storage.putString(Storage.USER_ID, uid);

                    // The push question is started only after a fresh registration, then the
                    // configuration is fetched.
                    askToPushAlerts(storage);
                    getConfiguration.run();
                }

                @Override
                public void fail(String errorText) {
                    Toast.makeText(MainActivity.this, "Error happened", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void showSplashScreen() {
        // Added straight to the decor view's root, so the splash covers the whole window, above
        // the content layout.
        _splash = getLayoutInflater().inflate(R.layout.splash_screen, null, false);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) getWindow().getDecorView().getRootView()).addView(_splash, layoutParams);
    }

    private void askToPushAlerts(final Storage storage) {
        // The user is asked only once: either answer in showPushDialog stores this key. The dialog
        // appears only if background GCM registration reports that an id is ready.
        if (!storage.contains(Storage.CAN_PUSH_ALERTS)) {
            GcmHelper.tryRegisterInBackground(this, storage, new PostRegisterRunnable() {
                @Override
                public void run(boolean isRegistrationIdReady) {
                    if (isRegistrationIdReady) {
                        showPushDialog(null, null);
                    }
                }
            });
        }
    }

    private void startTitleAnimation() {
        TextView textView = (TextView) _splash.findViewById(R.id.text);
        // The splash text comes from the stored "navLogoText" value, and the fade-in starts 1000
        // ms later.
        textView.setText(Storage.getInstance().getString("navLogoText"));
        Util.setTypeface(this, Util.TF_ROBOTO, textView);

        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation p_Animation) {

            }

            @Override
            public void onAnimationEnd(Animation p_Animation) {
                Intent intent = getIntent();
                // The launch intent decides the first screen. An announcement opens the list with
                // the map as its back target, so back returns to the map. An alert loads its
                // route, a plain launch shows the map, and an unknown type shows no fragment. The
                // splash is hidden in every case.
                if (intent.hasExtra("type")) {
                    switch (intent.getStringExtra("type")) {
                        case "announcement": {
                            showAnnouncements(intent.getIntExtra("announcementId", 0));
                            currentFragment.setBackFragment(_landingMapFragment);
                            break;
                        }
                        case "alert": {
                            handleAlert(intent);
                            break;
                        }
                    }
                } else {
                    showMap();
                }

                hideSplash();
            }

            @Override
            public void onAnimationRepeat(Animation p_Animation) {

            }
        });
        animation.setStartOffset(1000);
        textView.startAnimation(animation);
    }

    private void handleAlert(Intent intent) {
        // The loading dialog is shown first. On failure it is closed here; on success it stays up,
        // and sendToMap is one place that closes it.
        showLoadingDialog();

        // A missing routeId or stopId extra defaults to 0. The stop lookup is given the route id
        // as well.
        final int routeId = intent.getIntExtra("routeId", 0);
        int stopId = intent.getIntExtra("stopId", 0);

        // Both requests run together, and results are indexed in the order they were passed: 0 is
        // the route pattern and 1 is the stop.
        MasterDeferredObject prepareDataDeferred =
                new MasterDeferredObject(ApiCall.getRoute(routeId), ApiCall.getStop(routeId, stopId));

        prepareDataDeferred
                .done(new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults multipleResult) {
                        final Pattern pattern = (Pattern) multipleResult.get(0).getResult();
                        final Stop stop = (Stop) multipleResult.get(1).getResult();

                        // The fetched pattern and stop are handed to PatternRequester, with
                        // vehicle display enabled and the pattern marked as selected.
                        new PatternRequester()
                                .setMainActivity(MainActivity.this)
                                .setShowVehicle(true)
                                .setStop(stop)
                                .setSelectedPattern(pattern)
                                .requestPattern(pattern);
                    }
                })
                .fail(new FailCallback<OneReject>() {
                    @Override
                    public void onFail(OneReject reject) {
                        hideLoadingDialog();
                    }
                });
    }

    private void initRouteAnnouncementBadgeTitleView(View routeBadgeTextView, View title) {
        // A layout without a route badge clears both fields and the old title listener, so
        // setRouteAnnouncementData does nothing until a badge layout returns.
        if (routeBadgeTextView == null) {
            if (_routeAnnouncementBadgeTitleView != null) {
                _routeAnnouncementBadgeTitleView.setOnClickListener(null);
                _routeAnnouncementBadgeTitleView = null;
            }
            _routeAnnouncementBadgeView = null;

            return;
        }

        _routeAnnouncementBadgeView = (TextView) routeBadgeTextView;
        _routeAnnouncementBadgeTitleView = title;
        // A new badge starts from an empty list: it is hidden and has no tap handler until real
        // data is set.
        setRouteAnnouncementData(new ArrayList<Announcement>());
    }

    private void initAnnouncementCountBadge(View badgeTextView) {
        if (badgeTextView == null) {
            _announcementCountBadgeView = null;

            return;
        }

        _announcementCountBadgeView = (TextView) badgeTextView;
        // Reapplies the last stored count so a freshly inflated badge matches the current
        // announcement state.
        setAnnouncementCountBadge(mAnnouncementsCount);
    }

    /**
     * Every view passed here is routed to onClick, so each must be non-null.
     */
    private void setOnClickListener(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private NotificationHelper getNotificationHelper() {
        // Created on first use and then reused by every later badge update.
        if (mNotificationHelper == null) {
            mNotificationHelper = new NotificationHelper(this);
        }
        return mNotificationHelper;
    }
}
