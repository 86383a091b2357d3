/*
 * Shows predicted arrivals for one stop and route, and refreshes them every 20 seconds while the
 * fragment is resumed. onResume subscribes and starts a Timer whose task forces an ARRIVALS
 * update, and onPause cancels the timer and unsubscribes. Each onUpdate replaces the list, shows a
 * "no prediction" message when the list is empty, and selects the remembered vehicle again by id.
 * Tapping a live arrival calls mActivity.selectBusOnMap, and selectBus is the public entry point
 * for highlighting a vehicle's row. Rows show either a live vehicle with its rounded passenger
 * load, or a schedule-only entry that cannot be selected.
 */
package com.eltedex.rtpi.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltedex.rtpi.R;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.model.Arrival;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.tools.Util;
import com.eltedex.rtpi.view.ImageElementView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ArrivalsListFragment extends BaseFragment implements Subscriber<Arrival> {
    /**
     * This is the time between forced refreshes, and the first refresh runs with no delay.
     */
    private static final int UPDATE_PERIOD = 20000; //ms

    private List<Arrival> mArrivals;
    private ArrivalsAdapter mAdapter;
    private View mProgressBar;
    private ListView mListView;
    private TextView mMessage;
    private TimerTask mArrivalsUpdateTask; // protected by lock mLockObject
    /**
     * The lock is static, so all instances share it.
     */
    private static final Object mLockObject = new Object();
    private Timer mTimer;
    /**
     * -1 means no vehicle is selected; the id is kept across updates, so the highlight follows the
     * vehicle rather than the row position.
     */
    private int mSelectedVehicleId = -1;

    /**
     * These are reused by every getView call instead of being created per row; the format is a
     * 12-hour clock with AM/PM in the US locale.
     */
    private SimpleDateFormat mArrivalTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
    private Calendar mArrivalTimeCalendar = Calendar.getInstance();

    public static ArrivalsListFragment newInstance(Stop stop, int routeId) {
        ArrivalsListFragment fragment = new ArrivalsListFragment();
        Bundle args = new Bundle();
        args.putParcelable("stop", stop);
        args.putInt("route_id", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_stops_list;
    }

    @Override
    public int getMenuLayoutId() {
        return 0;
    }

    @Override
    public CharSequence getActionBarTitle() {
        return "";
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public int getType() {
        return SubscribeType.ARRIVALS;
    }

    @Override
    public int getExtra() {
        // Builds this subscription's key from the stop id and the route id stored in the
        // arguments.
        return SubscribeController.getArrivalsKey(getArguments().<Stop>getParcelable("stop").id,
                getArguments().getInt("route_id"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mProgressBar = view.findViewById(R.id.progress_bar);
        mListView = (ListView) view.findViewById(R.id.list);
        // Single choice, so at most one arrival is highlighted.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mMessage = (TextView) view.findViewById(R.id.message);
        Util.setTypeface(mActivity, Util.TF_ROBOTO, mMessage);
    }

    @Override
    public void onUpdate(List<Arrival> arrivals) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mArrivals = arrivals;

        if (mArrivals.size() > 0) {
            mMessage.setText("");
        } else {
            mMessage.setText(R.string.no_prediction);
        }

        if (mAdapter == null) {
            mAdapter = new ArrivalsAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mAdapter);
        } else {
            // Later updates select the remembered vehicle again by id, because its row may have
            // moved; the map is cleared only when no vehicle is selected.
            selectBus(mSelectedVehicleId, -1);
            if (mSelectedVehicleId == -1) {
                mActivity.selectBusOnMap(-1, -1);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again inside the lock, so only one task and timer are created; the outer check
        // skips locking when a task already exists.
        if (mArrivalsUpdateTask == null) {
            synchronized (mLockObject) {
                if (mArrivalsUpdateTask == null) {
                    mArrivalsUpdateTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread and reads the stop and route from the
                            // arguments on each tick.
                            Stop stop = getArguments().getParcelable("stop");
                            int routeId = getArguments().getInt("route_id");
                            SubscribeController.getInstance().forceUpdate(SubscribeType.ARRIVALS, stop, routeId);
                        }
                    };
                    SubscribeController.getInstance().subscribe(this);
                    mTimer = new Timer();
                    mTimer.schedule(mArrivalsUpdateTask, 0, UPDATE_PERIOD);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTimer != null) {
            // A cancelled Timer cannot schedule again, which is why onResume always creates a new
            // one.
            mTimer.cancel();
        }
        if (mArrivalsUpdateTask != null) {
            mArrivalsUpdateTask.cancel();
            mArrivalsUpdateTask = null;
        }
        SubscribeController.getInstance().unsubscribe(this);
    }

    /**
     * A position of -1 means the row is found by vehicle id; the row that is checked at the moment
     * is unchecked first, and the id is stored even when no row matches.
     */
    public void selectBus(int vehicleId, int position) {
        if (mArrivals == null) {
            return;
        }
        mSelectedVehicleId = vehicleId;
        mListView.setItemChecked(mListView.getCheckedItemPosition(), false);

        if (position == -1) {
            for (int i = 0, length = mArrivals.size(); i < length; i++) {
                Arrival arrival = mArrivals.get(i);
                // Scheduled entries are skipped before their vehicle is read.
                if (!arrival.scheduledPrediction && arrival.vehicle.id == vehicleId) {
                    position = i;
                    break;
                }
            }
        }
        if (position != -1) {
            mListView.setItemChecked(position, true);
            mListView.smoothScrollToPosition(position);
        }
    }

    private class ArrivalsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return mArrivals.size();
        }

        @Override
        public Arrival getItem(int position) {
            return mArrivals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_arrival, parent, false);
                holder = new ViewHolder();
                holder.busIcon = (ImageElementView) convertView.findViewById(R.id.bus_icon);
                holder.scheduleIcon = (ImageElementView) convertView.findViewById(R.id.schedule_icon);
                holder.name = (TextView) convertView.findViewById(R.id.bus_route_name);
                holder.patternName = (TextView) convertView.findViewById(R.id.pattern_name);
                holder.loadText = (TextView) convertView.findViewById(R.id.passenger_load_text);
                holder.arrivalIn = (TextView) convertView.findViewById(R.id.arrival_in);
                holder.arrivalTime = (TextView) convertView.findViewById(R.id.arrival_time);

                // ORing in 0xff000000 forces full opacity on the configured color.
                holder.arrivalIn.setTextColor(0xff000000 | Configuration.getInstance().getListSelectedColor());
                holder.arrivalTime.setTextColor(0xff000000 | Configuration.getInstance().getListSelectedColor());

                convertView.setTag(holder);
                Util.setListElementBackground(convertView);
                Util.setTypeface(mActivity, Util.TF_ROBOTO,
                        holder.name, holder.patternName, holder.loadText, holder.arrivalIn, holder.arrivalTime);
                Util.setTypeface(mActivity, Util.TF_ROBOTO, Typeface.ITALIC,
                        holder.loadText);

                // Only the RGB bits are kept and alpha is set to full; the bus icon takes the
                // list-selected color and the schedule icon takes the nav-button color, both
                // applied in multiply mode.
                int color = 0xffffff & Configuration.getInstance().getListSelectedColor();
                color |= 0xff000000;
                Util.setColorFilter(color, color, PorterDuff.Mode.MULTIPLY, holder.busIcon);

                color = 0xffffff & Configuration.getInstance().getNavButtonsColor();
                color |= 0xff000000;
                Util.setColorFilter(color, color, PorterDuff.Mode.MULTIPLY, holder.scheduleIcon);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Arrival arrival = getItem(position);

            holder.name.setText(
                    arrival.scheduledPrediction ? getString(R.string.scheduled_time):
                                                  getString(R.string.bus_no, arrival.vehicle.name)
                );

            // The direction is added in parentheses unless it is null, blank or the literal text
            // "null", as in "Main St (North)".
            if (arrival.pattern.direction == null || arrival.pattern.direction.trim().length() <= 0 || "null".equals(arrival.pattern.direction)) {
                holder.patternName.setText(arrival.pattern.name);
            } else {
                holder.patternName.setText(String.format(Locale.US,"%s (%s)", arrival.pattern.name, arrival.pattern.direction));
            }

            if (arrival.scheduledPrediction) {
                // Schedule-only rows are disabled, show the schedule icon instead of the bus icon,
                // and hide the load.
                convertView.setEnabled(false);
                holder.busIcon.setVisibility(View.INVISIBLE);
                holder.scheduleIcon.setVisibility(View.VISIBLE);
                holder.loadText.setVisibility(View.GONE);
            } else {
                convertView.setEnabled(true);
                holder.busIcon.setVisibility(View.VISIBLE);
                holder.scheduleIcon.setVisibility(View.INVISIBLE);
                if (arrival.vehicle.passengerLoad == 0) {
                    holder.loadText.setVisibility(View.GONE);
                } else {
                    holder.loadText.setVisibility(View.VISIBLE);
                    //round to 5%
                    int load = Math.round(arrival.vehicle.passengerLoad * 100);
                    int remainder = load % 5;
                    if(remainder > 0) {
                        load += (5 - remainder);
                    }
                    holder.loadText.setText(getString(R.string.current_load, load));
                }
            }
            // Seconds are cut down to whole minutes and then split into hours and minutes: 3900 s
            // gives 65 min, shown as "1 hr  5 mins"; 7200 s gives "2 hrs"; 45 s gives "<1 min".
            int arrivalIn = arrival.secondsToArrival/60;
            int hours = arrivalIn/60;
            int minutes = arrivalIn%60;
            StringBuilder result = new StringBuilder();
            if(hours > 0) {
                result.append(hours);
                result.append(hours == 1?" hr":" hrs");
            }
            if(minutes == 0 && result.length() == 0) {
                result.append("<1 min");
            } else if(minutes > 0) {
                if(result.length() > 0) {
                    result.append("  ");
                }
                result.append(minutes);
                result.append(minutes == 1?" min":" mins");
            }
            holder.arrivalIn.setText(result.toString());

            // The clock time is the current time plus secondsToArrival.
            mArrivalTimeCalendar.setTimeInMillis(System.currentTimeMillis());
            mArrivalTimeCalendar.add(Calendar.SECOND, arrival.secondsToArrival);
            holder.arrivalTime.setText(mArrivalTimeFormat.format(mArrivalTimeCalendar.getTime()));

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Arrival arrival = getItem(position);
            // A schedule-only row explains itself in a dialog and is unchecked again, since
            // single-choice mode has just checked it.
            if (arrival.scheduledPrediction) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.no_prediction_title)
                        .setMessage(R.string.no_prediction_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                mListView.setItemChecked(position, false);
            } else {
                mActivity.selectBusOnMap(arrival.vehicle.id, position);
            }
        }

        private class ViewHolder {
            ImageElementView busIcon;
            ImageElementView scheduleIcon;
            TextView name;
            TextView patternName;
            TextView loadText;
            TextView arrivalIn;
            TextView arrivalTime;
        }
    }
}
