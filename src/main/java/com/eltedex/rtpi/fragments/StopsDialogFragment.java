/*
 * Hosts stop lists in a dialog in one of two modes, chosen by its arguments. Built with a route
 * and stop id, it shows a single list of that route's stops and hides the tab buttons. Built with
 * a map position, it offers Nearby and Favourites tabs, each backed by its own list fragment. Tab
 * clicks go through onClick, which keeps one tab selected and swaps the matching list into the
 * child container.
 */
package com.eltedex.rtpi.fragments;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.eltedex.rtpi.R;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.tools.Storage;
import com.eltedex.rtpi.tools.Util;

public class StopsDialogFragment extends BaseDialogFragment
{
    /**
     * Route mode: both ids are stored and later passed to StopsListFragment.newInstance.
     */
    public static StopsDialogFragment newInstance(int routeId, int stopId)
    {
        StopsDialogFragment fragment = new StopsDialogFragment();

        Bundle args = new Bundle();
        args.putInt("route_id", routeId);
        args.putInt("selected_stop_id", stopId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tab mode: the camera position seeds the nearby stop search.
     */
    public static StopsDialogFragment newInstance(LatLng position)
    {
        final StopsDialogFragment fragment = new StopsDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("camera_position", position);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * onViewCreated checks these for null, so a rebuilt view reuses the existing list fragments
     * and only refreshes them.
     */
    private StopsListFragment mNearbyStops;
    private StopsListFragment mFavouriteStops;

    private TextView mNearbyButton;
    private TextView mFavouritesButton;

    public StopsDialogFragment()
    {

    }

    @Override
    public int getLayoutId()
    {
        return R.layout.dialog_stops;
    }

    @Override
    public int getMenuLayoutId()
    {
        return R.layout.dialog_caption_close;
    }

    @Override
    public CharSequence getActionBarTitle()
    {
        return getString(R.string.stops);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());

        // Either key selects route mode; a missing one reads as 0 through getInt.
        if(getArguments().containsKey("route_id") || getArguments().containsKey("selected_stop_id"))
        {
            mNearbyStops = StopsListFragment.newInstance(getArguments().getInt("route_id"), getArguments().getInt("selected_stop_id"));
            showListFragment(mNearbyStops);
            view.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
        }
        else
        {
            // On the first build the nearby list is created from the camera position; on later
            // builds the existing list is refreshed with invalidate.
            if(mNearbyStops == null && getArguments().containsKey("camera_position"))
                mNearbyStops = StopsListFragment.getInstance((LatLng)getArguments().getParcelable("camera_position"));
            else
                mNearbyStops.invalidate();
            if(mFavouriteStops == null)
                mFavouriteStops = StopsListFragment.getInstance(SubscribeType.FAVORITE_STOPS);
            else
                mFavouriteStops.invalidate();

            mNearbyButton = (TextView) view.findViewById(R.id.nearby_button);
            mFavouritesButton = (TextView) view.findViewById(R.id.favourites_button);

            // setBackground exists from API 16 (Jelly Bean); older devices use
            // setBackgroundDrawable instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                mFavouritesButton.setBackground(Configuration.getInstance().getLeftSelectorBg());
                mNearbyButton.setBackground(Configuration.getInstance().getRightSelectorBg());
            }
            else
            {
                mFavouritesButton.setBackgroundDrawable(Configuration.getInstance().getLeftSelectorBg());
                mNearbyButton.setBackgroundDrawable(Configuration.getInstance().getRightSelectorBg());
            }

            ColorStateList selectorTextColor = Configuration.getInstance().getSelectorTextColor();
            mNearbyButton.setTextColor(selectorTextColor);
            mFavouritesButton.setTextColor(selectorTextColor);

            Util.setTypeface(mActivity, Util.TF_ROBOTO, mNearbyButton, mFavouritesButton);

            initOnClickListener(view.findViewById(R.id.nearby_button), view.findViewById(R.id.favourites_button));
            // Neither tab is selected on a fresh view, so one is chosen: Favourites when any
            // favourite stop is stored, otherwise Nearby. performClick runs onClick, which marks
            // the tab and shows its list.
            if (!mNearbyButton.isSelected() && !mFavouritesButton.isSelected())
            {
                if (Storage.getInstance().getFavoriteStops().size() > 0)
                    mFavouritesButton.performClick();
                else
                    mNearbyButton.performClick();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Clicks on the tab that is already selected, or while isDisabled is set, are ignored, so
        // the list is not replaced again.
        if (!v.isSelected() && !isDisabled)
        {
            // Selecting one tab clears the other, so exactly one stays selected after a handled
            // click.
            v.setSelected(true);
            switch (v.getId())
            {
                case R.id.nearby_button:
                    mFavouritesButton.setSelected(false);
                    showListFragment(mNearbyStops);
                    break;
                case R.id.favourites_button:
                    mNearbyButton.setSelected(false);
                    showListFragment(mFavouriteStops);
                    break;
            }
        }
    }

    private void showListFragment(StopsListFragment fragment)
    {
        // Replacing in the child fragment manager keeps a single list in fragment_frame;
        // commitAllowingStateLoss lets the swap go through even after state is saved, though then
        // the change may not be restored.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_frame, fragment, fragment.TAG).commitAllowingStateLoss();
    }
}
