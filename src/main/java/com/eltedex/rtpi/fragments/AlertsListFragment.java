/*
 * Lists the user's scheduled stop alerts and lets them edit or delete them. onViewCreated
 * registers the fragment with SubscribeController and forces an ALERTS update; onUpdate then
 * receives the list, stores it in mAlerts and creates AlertsAdapter on its first call, and
 * onDestroy unregisters. A tap opens a day chooser followed by a time picker and sends the edit to
 * the server, updating the alert in place on success. A long press, when the activity agrees to
 * show its action menu, switches the list to multiple choice, and deleteSelection and
 * doneSelection from DataSelectable then act on or leave that mode.
 */
package com.eltedex.rtpi.fragments;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eltedex.rtpi.R;
import com.eltedex.rtpi.controller.ApiCall;
import com.eltedex.rtpi.controller.SimpleResponseHandler;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.model.Alert;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.tools.ParserUtil;
import com.eltedex.rtpi.tools.Storage;
import com.eltedex.rtpi.tools.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AlertsListFragment extends BaseFragment implements Subscriber<Alert>, DataSelectable {
    /**
     * One shared formatter that uses the default locale. It is only used from getView, on the
     * main thread.
     */
    private static final SimpleDateFormat CLIENT_FORMAT = new SimpleDateFormat("hh:mm a");
    private ListView mListView;
    private View mProgressBar;
    private TextView mMessage;
    private AlertsAdapter mAdapter;
    private List<Alert> mAlerts;

    @Override
    public CharSequence getActionBarTitle() {
        // drawer action of the alerts screen
        return mActivity.getDrawerItemName(2);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
        // Without the push permission flag the push dialog is shown and its button leaves the
        // screen via onBackPressed; the list below is still set up and loaded.
        if (!Storage.getInstance().getBoolean(Storage.CAN_PUSH_ALERTS)) {
            mActivity.showPushDialog(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActivity.onBackPressed();
                }
            });
        }
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setDivider(Configuration.getInstance().getListDivider());
        mListView.setDividerHeight(1);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mMessage = (TextView) view.findViewById(R.id.message);
        // The view lookups above come first because onUpdate, which receives the result of this
        // update, works on those views.
        SubscribeController.getInstance().subscribe(this).forceUpdate(SubscribeType.ALERTS);
        Util.setTypeface(mActivity, Util.TF_ROBOTO, mMessage);
    }

    @Override
    public void doneSelection() {
        // Unchecks every row, then turns multiple choice off in a posted runnable that runs on a
        // later turn of the main thread. Restoring the adapter as tap listener undoes the null
        // listener set by the long-press handler, so taps open the edit dialog again.
        mListView.clearChoices();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mListView.setItemChecked(i, false);
        }
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
        });
        mListView.setOnItemClickListener(mAdapter);
    }

    @Override
    public void deleteSelection() {
        // Walks mAlerts by index against the list's checked state: each checked alert gets a
        // delete request with a null response handler, so nothing is done with the reply, and each
        // unchecked one is kept. Example: with three alerts and rows 0 and 2 checked, affected is
        // 2 and mAlerts becomes a one-element list holding the former row 1.
        List<Alert> alerts = new ArrayList<Alert>();
        int count = mAlerts.size();
        int affected = 0;
        Alert alert;
        for (int i = 0; i < count; i++) {
            if (mListView.isItemChecked(i)) {
                affected++;
                alert = mAlerts.get(i);
                ApiCall.deleteAlert(alert.id, null);
            } else {
                alerts.add(mAlerts.get(i));
            }
        }
        if (affected > 0) {
            // When every alert was deleted, the list is hidden behind the no-alerts message
            // instead of being refreshed.
            if (alerts.size() == 0) {
                mMessage.setText(R.string.no_alerts);
                mMessage.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.INVISIBLE);
            } else {
                mAlerts = alerts;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(final View v) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SubscribeController.getInstance().unsubscribe(this);
    }

    @Override
    public void onUpdate(List<Alert> alerts) {
        // An empty list shows the no-alerts message in place of the list. mAlerts is replaced
        // before any notify because the adapter reads that field on every call.
        mProgressBar.setVisibility(View.INVISIBLE);
        if (alerts.size() == 0) {
            mMessage.setText(R.string.no_alerts);
            mMessage.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        } else {
            mMessage.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }
        mAlerts = alerts;
        // Adapter and listeners are created only on the first update; later updates just notify.
        if (mAdapter == null) {
            mAdapter = new AlertsAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mAdapter);
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only when the activity shows its action menu does the long press enter
                    // multiple choice: the pressed row is checked and the tap listener removed, so
                    // further taps toggle checks instead of opening the edit dialog. Returning
                    // true consumes the press so no tap follows it.
                    if (mActivity.tryShowActionMenu()) {
                        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        mListView.setItemChecked(position, true);
                        mListView.setOnItemClickListener(null);
                        return true;
                    }
                    return false;
                }
            });
            // A second refresh is posted 100 ms after the adapter is attached.
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            }, 100);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_stops_list;
    }

    @Override
    public int getMenuLayoutId() {
        return R.layout.action_bar_caption_menu_refresh;
    }

    @Override
    public int getType() {
        return SubscribeType.ALERTS;
    }

    @Override
    public int getExtra() {
        return 0;
    }

    /**
     * Reads mAlerts of the enclosing fragment on every call, so replacing that field and notifying
     * is enough to change the rows. It also serves as the list's tap listener.
     */
    private class AlertsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return mAlerts.size();
        }

        @Override
        public Alert getItem(int position) {
            return mAlerts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Rows are inflated, styled and given a ViewHolder only once; recycled rows reuse the
            // holder kept in the view tag.
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.item_alert, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.routeName = (TextView) convertView.findViewById(R.id.route_name);
                viewHolder.stopName = (TextView) convertView.findViewById(R.id.stop_name);
                viewHolder.deltaTime = (TextView) convertView.findViewById(R.id.delta_time);
                convertView.setTag(viewHolder);
                Util.setListElementBackground(convertView);
                Util.setTypeface(mActivity, Util.TF_ROBOTO, viewHolder.routeName, viewHolder.stopName, viewHolder.deltaTime);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Alert alert = getItem(position);
            viewHolder.routeName.setText(alert.stop.name + " on " + alert.pattern.name);
            StringBuilder sb = new StringBuilder();
            SimpleDateFormat fullDay = new SimpleDateFormat("EEEE", Locale.US);
            SimpleDateFormat shortDay = new SimpleDateFormat("EEE", Locale.US);
            // The calendar is moved to Monday of the current week and stepped a day at a time,
            // giving Monday to Sunday in order; each uppercase English full day name is looked up
            // in alert.days as a substring.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            for (int i = 0; i < 7; i++) {
                if (alert.days.contains(fullDay.format(c.getTime()).toUpperCase(Locale.US))) {
                    sb.append(shortDay.format(c.getTime())).append(", ");
                }
                c.add(Calendar.DAY_OF_WEEK, 1);
            }
            // Example: days "MONDAY|FRIDAY" give "Mon, Fri, "; the prefix makes "Every Mon, Fri,
            // ", the delete removes only the last comma and keeps its space, and "at " follows,
            // giving "Every Mon, Fri at " before the time. With no matching day only the time is
            // shown.
            if (sb.length() > 0) {
                sb.insert(0, "Every ").delete(sb.length() - 2, sb.length() - 1).append("at ");
            }
            // Uses the 12-hour clock with an AM/PM marker.
            sb.append(CLIENT_FORMAT.format(alert.time));
            viewHolder.stopName.setText(sb.toString());
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Alert alert = getItem(position);
            // Builds the same Monday-to-Sunday English names as getView and preselects the days
            // the alert already has; afterwards the calendar is reset to the alert's time so the
            // picker opens at its hour and minute.
            SimpleDateFormat fullDay = new SimpleDateFormat("EEEE", Locale.US);
            Calendar c = Calendar.getInstance();
            final String[] days = new String[7];
            final boolean[] selection = new boolean[7];
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            for (int i = 0; i < 7; i++) {
                days[i] = fullDay.format(c.getTime());
                selection[i] = alert.days.contains(days[i].toUpperCase(Locale.US));
                c.add(Calendar.DAY_OF_WEEK, 1);
            }
            c.setTimeInMillis(alert.time.getTime());
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.select_day)
                    .setMultiChoiceItems(days, selection, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            selection[which] = isChecked;
                        }
                    })
                    .setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Selected names are joined in uppercase with '|', for example Monday
                            // and Wednesday give "MONDAY|WEDNESDAY"; with no day selected nothing
                            // is sent.
                            final StringBuilder sb = new StringBuilder();
                            boolean selected = false;
                            for (int i = 0; i < 7; i++) {
                                if (selection[i]) {
                                    sb.append(days[i].toUpperCase(Locale.US)).append('|');
                                    selected = true;
                                }
                            }
                            if (!selected) {
                                return;
                            }
                            sb.deleteCharAt(sb.length() - 1);
                            dialog.dismiss();
                            // false opens the picker in 12-hour mode, while the chosen time is
                            // sent as 24-hour HH:mm, so 7:05 PM becomes "19:05".
                            new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    ApiCall.editAlert(alert, String.format(Locale.US, "%02d:%02d", hourOfDay, minute),
                                            sb.toString(), new SimpleResponseHandler() {
                                        @Override
                                        public void success(JSONObject json) {
                                            // The alert object held in mAlerts is updated in place
                                            // from the server's reply, so notifying the adapter is
                                            // enough; a time that fails to parse is replaced by
                                            // the current time.
                                            alert.days = json.optString("days");
                                            try {
                                                alert.time = Alert.SERVER_FORMAT.parse(json.optString("time"));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                alert.time = new Date();
                                            }
                                            alert.stop = ParserUtil.parseStop(json.optJSONObject("stop"));
                                            alert.pattern = ParserUtil.parsePattern(0, json.optJSONObject("route"));
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void fail(String error) {
                                            // On failure the alert is left unchanged and the user
                                            // gets a toast.
                                            mLogger.d(error);
                                            makeToast(getString(R.string.alert_edit_error));
                                        }
                                    });
                                }
                            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show();
                        }
                    })
                    .create()
                    .show();
        }

        class ViewHolder {
            TextView routeName;
            TextView stopName;
            TextView deltaTime;
        }
    }
}
