/*
 * Shows a list of stops fed by SubscribeController, one fragment per list kind: a route's stops,
 * favourite stops, stops near a map position, or an empty search list. The factories store the
 * kind and its parameters in the arguments. onViewCreated subscribes this fragment and requests
 * the data, and the controller delivers results through onUpdate, which builds or refreshes the
 * adapter and can highlight a chosen stop. Display flags set per kind decide whether distances and
 * route counts appear, and tapping a stop either opens its route or dismisses the dialog and shows
 * the stop on the map.
 */
package com.eltedex.rtpi.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.eltedex.rtpi.R;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.tools.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StopsListFragment extends BaseFragment implements Subscriber<Stop>
{
    /**
     * Creates a list of the given SubscribeType kind with no further parameters, as used for
     * favourite stops.
     */
    public static StopsListFragment getInstance(int type)
    {
        StopsListFragment fragment = new StopsListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Nearby kind; the position is the centre of the radius search made in onViewCreated.
     */
    public static StopsListFragment getInstance(LatLng position)
    {
        StopsListFragment fragment = new StopsListFragment();
        Bundle args = new Bundle();
        args.putInt("type", SubscribeType.NEARBY_STOPS);
        args.putParcelable("camera_position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets no type, so onViewCreated falls back to SubscribeType.ROUTE_STOPS and requests by route_id.
     */
    public static StopsListFragment newInstance(int routeId, int stopId)
    {
        StopsListFragment fragment = new StopsListFragment();
        Bundle args = new Bundle();
        args.putInt("route_id", routeId);
        args.putInt("selected_stop_id", stopId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One decimal place; for example, 2.37 miles shows as "2.4".
     */
    private static final DecimalFormat mMilesFormat = new DecimalFormat("0.0");

    private ListView mList;

    /**
     * The SubscribeType read from the arguments, also reported to the controller through getType.
     */
    private int mType;
    /**
     * Backing data for the adapter, replaced as a whole by onUpdate and setData.
     */
    private List<Stop> mStops;
    private View mProgressBar;
    /**
     * By default distance is shown and route counts are hidden; onViewCreated overrides these per
     * list kind before any data arrives.
     */
    private boolean mToHideMiles = false;
    private boolean mToHideRoutesCount = true;

    private StopsAdapter mAdapter;

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_stops_list;
    }

    @Override
    public int getMenuLayoutId()
    {
        // isNested comes from the base class; a nested list gets a back caption, otherwise 0 is
        // returned.
        return isNested ? R.layout.action_bar_caption_back : 0;
    }

    @Override
    public CharSequence getActionBarTitle()
    {
        return getString(R.string.stops);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
        mList = (ListView) view.findViewById(R.id.list);
        mList.setDivider(Configuration.getInstance().getListDivider());
        mList.setDividerHeight(1);

        mProgressBar = view.findViewById(R.id.progress_bar);

        if(getArguments() != null)
        {
            // A preset "stops" list is shown directly without any request; none of the factories
            // here set it.
            mStops = getArguments().getParcelableArrayList("stops");
            // Without a "type" key the list is a route list, matching newInstance(routeId,
            // stopId).
            mType = getArguments().getInt("type", SubscribeType.ROUTE_STOPS);
        }

        if(mStops == null)
        {
            // If an adapter is still attached from an earlier view, it is dropped and the progress
            // bar shown, so onUpdate builds a fresh adapter for the new data.
            if(mList.getAdapter() != null)
            {
                mProgressBar.setVisibility(View.VISIBLE);
                mList.setAdapter(mAdapter = null);
            }

            // Subscribing before forceUpdate lets the controller deliver the result to onUpdate;
            // onDestroy removes the subscription.
            SubscribeController controller = SubscribeController.getInstance().subscribe(this);
            switch(mType)
            {
            case SubscribeType.ROUTE_STOPS:
                // Route and favourite lists hide both distance and route count.
                mToHideMiles = true;
                mToHideRoutesCount = true;
                controller.forceUpdate(SubscribeType.ROUTE_STOPS, getArguments().getInt("route_id"));
                break;
            case SubscribeType.FAVORITE_STOPS:
                mToHideMiles = true;
                mToHideRoutesCount = true;
                controller.forceUpdate(SubscribeType.FAVORITE_STOPS);
                break;
            case SubscribeType.NEARBY_STOPS:
                LatLng camPos = getArguments().getParcelable("camera_position");
                // Without a camera position no request is sent and the progress bar stays visible.
                if(camPos != null)
                    controller.forceUpdate(SubscribeType.NEARBY_STOPS, camPos.latitude, camPos.longitude, Configuration.getInstance().getDefaultRadius());
                break;
            // Type SubscribeType.SEARCH_STOP shows an empty list without subscribing for any request.
            case SubscribeType.SEARCH_STOP:
                onUpdate(new ArrayList<Stop>());
                break;
            }
        }
        else
            onUpdate(mStops);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unsubscribing stops the controller from calling onUpdate after the views are gone.
        SubscribeController.getInstance().unsubscribe(this);
    }

    @Override
    public int getType()
    {
        return mType;
    }

    @Override
    public int getExtra()
    {
        // Extra request parameter for the controller: route_id, or 0 when the list has none.
        return getArguments().getInt("route_id", 0);
    }

    @Override
    public void onUpdate(List<Stop> items)
    {
        // Stores the delivered list as the adapter's data and hides the progress bar.
        mStops = items;
        mProgressBar.setVisibility(View.GONE);

        // The first delivery attaches a new adapter and click listener, then posts one more
        // notifyDataSetChanged 100 ms later on the list; later deliveries just refresh.
        if(mAdapter == null)
        {
            mAdapter = new StopsAdapter();
            mList.setAdapter(mAdapter);
            mList.setOnItemClickListener(mAdapter);

            mList.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mAdapter.notifyDataSetChanged();
                }
            }, 100);
        }
        else
            mAdapter.notifyDataSetChanged();

        // Highlighting applies only when a selected_stop_id was passed, as newInstance does for
        // route lists.
        if(getArguments() == null || !getArguments().containsKey("selected_stop_id"))
            return;
        int selectedId = getArguments().getInt("selected_stop_id");
        mList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The first stop whose id matches is checked in single-choice mode and scrolled into view;
        // if none matches, nothing is checked.
        for(int i = 0, count = mStops.size(); i < count; i++)
        {
            if(mStops.get(i).id == selectedId)
            {
                mList.setItemChecked(i, true);
                mList.smoothScrollToPosition(i);
                break;
            }
        }
    }

    public void invalidate()
    {
        // Does nothing before the first data delivery, since the adapter exists only after
        // onUpdate.
        if(mList != null && mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    public void setData(ArrayList<Stop> data)
    {
        // Data passed before the adapter exists is dropped, not kept for later.
        if(mAdapter == null)
        {
            return;
        }
        mStops = data;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {

    }

    private class StopsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        @Override
        public int getCount()
        {
            return mStops.size();
        }

        @Override
        public Stop getItem(int position)
        {
            return mStops.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if(convertView == null)
            {
                // Colours, background and typefaces are applied once per inflated row; recycled
                // rows keep them and carry the holder in their tag.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_stop, parent, false);
                holder = new ViewHolder();

                holder.milesLayout = convertView.findViewById(R.id.miles_layout);
                holder.milesCount = (TextView)holder.milesLayout.findViewById(R.id.miles_count);
                holder.milesCaption = (TextView)holder.milesLayout.findViewById(R.id.miles_caption);
                holder.stopName = (TextView)convertView.findViewById(R.id.stop_name);
                holder.routesCount = (TextView)convertView.findViewById(R.id.routes_count);
                holder.stopName.setTextColor(Configuration.getInstance().getMainTextColor());
                holder.routesCount.setTextColor(Configuration.getInstance().getMainTextColor());

                convertView.setTag(holder);

                Util.setListElementBackground(convertView);
                Util.setTypeface(mActivity, Util.TF_ROBOTO, holder.stopName, holder.milesCaption, holder.milesCount, holder.routesCount);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            Stop stop = getItem(position);

            // Distances above 0.1 mile are shown in miles and anything else in feet: 0.05 mile
            // becomes round(0.05 × 5280) = 264 feet, and exactly 0.1 gives 528 feet.
            if(mToHideMiles)
                holder.milesLayout.setVisibility(View.GONE);
            else if (stop.miles > 0.1F) //in miles
            {
                holder.milesCount.setText(mMilesFormat.format(stop.miles));
                // The singular caption is used only for exactly 1 mile, which still prints as
                // "1.0".
                holder.milesCaption.setText(stop.miles == 1 ? R.string.mile_caption : R.string.miles_caption);
            }
            else //in feet
            {
                holder.milesCount.setText("" + Math.round(stop.miles * 5280.0F));
                holder.milesCaption.setText(R.string.feet_caption);
            }

            // The count is passed as the format argument to either the singular or the plural
            // string.
            if(mToHideRoutesCount)
                holder.routesCount.setVisibility(View.GONE);
            else
                holder.routesCount.setText(getString(stop.routesCount == 1 ? R.string.route_format : R.string.routes_format, stop.routesCount));

            holder.stopName.setText(stop.name);
            return convertView;
        }

        private class ViewHolder
        {
            View milesLayout;
            TextView milesCount;
            TextView milesCaption;
            TextView routesCount;
            TextView stopName;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // A route_id argument means the list belongs to a route, so the stop is opened on that
            // route; otherwise the dialog is closed and the stop is shown on the map.
            if(getArguments() != null && getArguments().containsKey("route_id"))
                mActivity.showRouteWithStop(getItem(position));
            else
            {
                mActivity.dismissDialog();
                mActivity.showMapWithStop(getItem(position));
            }
        }
    }
}
